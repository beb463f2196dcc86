/*
 * Drives the grandpa village character through a repeating cycle of scripted scenes, each followed
 * by a timed pause. start hooks the weather listener and then either pauses first or calls
 * runNextScript, which draws up to 64 candidate actions from mood-dependent weighted tables, keeps
 * the first whose registered conditions allow it, and runs it. When a scene finishes without being
 * cancelled, scriptFinishedListener feeds its elapsed time into the Mood and starts a DelayScript;
 * when that pause ends, delayScriptListener feeds the pause into the Mood and calls runNextScript
 * again. A cancelled script therefore ends the chain until some other call starts a script. The
 * many play and start methods let outside code force a particular scene; most of them stop the
 * active script first and refresh the season string, and doDispose removes the weather listener
 * that start added.
 */
package app.grandpa

import stage.Actor
import landscape.LandscapeView
import math.MathUtil
import behavior.Mood
import hash.NameHash
import randomness.RandomSequence
import random.WeightedRandom
import rs.core.event.EventListener
import scripting.DelayScript
import scripting.Script
import time.Clock
import runtime.DebugFlags
import time.TimeUtil
import app.character.ScriptBase
import yo.nativeland.village.ScriptConditions
import yo.nativeland.village.ScriptConditionsRegistry
import app.character.TurnableCharacter
import yo.nativeland.village.VillageCharacter
import yo.nativeland.village.VillageLandscape
import app.character.VillageLifePart
import yo.nativeland.village.VillageLocale
import kotlin.random.Random
import kotlin.random.nextInt

/**
 * Requires a view whose landscape is a VillageLandscape, since the cast in the first field throws
 * otherwise; the Mood built from the same view steers every random choice below.
 */
class GrandpaCharacter(private val view: LandscapeView) : VillageCharacter(view) {
    private val village: VillageLandscape = view.getLandscape() as VillageLandscape
    /**
     * Changed only through setScriptActive; while it is true, runNextScript only schedules pauses,
     * playRandomWalk does nothing, and stopCurrentScript is the only path that cancels a script
     * and closes the door.
     */
    private var scriptActive = false
    /**
     * Read only in the last branch of updateSeason, so it has no effect in winter or in the WEST
     * region.
     */
    private var seasonOverride: String? = null
    /**
     * Deferred so the life part is fetched from the landscape on first use rather than during
     * construction.
     */
    private val villageModelLazy = lazy { village.getLifePart() }
    private val villageModel: VillageLifePart
        get() = villageModelLazy.value

    /**
     * Loaded once on the first isScriptAllowed call and keyed by each scene's script name.
     */
    private val sourceMapLazy = lazy { ScriptConditionsRegistry.load() }
    private val sourceMap: Map<String, ScriptConditions>
        get() = sourceMapLazy.value

    /**
     * Fixed seed, so playRandomSitScript's variants come out in the same order on every run.
     */
    private val random = RandomSequence(1)
    /**
     * Seeded from the clock; it supplies the pause lengths and the artist variant.
     */
    private val randomSource = Random(Clock.now())

    /**
     * Re-read from the life part on every access, so tryPlayWithLayer sees null whenever the
     * village currently has no dog.
     */
    private val landscapeLayer: Actor?
        get() = villageModel.getDog()

    val behavior: Mood = Mood(view)

    private val seasons: List<String> = listOf("holiday", "normal")

    /**
     * Only a starting value; every call to updateSeason replaces it.
     */
    var season: String = seasons.random()
        private set

    /**
     * Fixed identity, skeletons, starting animation, facing and body measurements applied once at
     * construction.
     */
    init {
        setName("grandpa")
        setAssetId("grandpa")
        setAtlasName("grandpa")
        setSkeletonFiles(arrayOf("grandpa.skel", "fisherman.skel"))
        setDefaultAnimation("walk/0")
        setDirection(1)
        setScale(0.78124994f)
        setBodyHeight(54.687496f)
        setBodyWidth(17.187498f)
        setHeadSize(10.937499f)
    }

    /**
     * Looks up the scene's entry in sourceMap, and the checkNotNull throws if the name has none;
     * after that, every listed condition must hold, and any single failure returns false.
     */
    private fun isScriptAllowed(script: OutdoorHomeScene): Boolean {
        val conditions = checkNotNull(sourceMap[script.getScriptName()])
        val temperatureRange = conditions.getTemperatureRange().getMin()..conditions.getTemperatureRange().getMax()
        val feelsLikeRange = conditions.getFeelsLikeRange().getMin()..conditions.getFeelsLikeRange().getMax()
        val weather = view.getContext().getWeather()
        val hourFraction = TimeUtil.getHour(view.getContext().moment.getLocalTime())
        val sky = weather.sky
        val cloudId = sky.clouds.getId()
        val fog = sky.fog
        // Prefer the feels-like temperature when it is known
        val feelsLike = if (weather.comfort.feelsLike.isProvided()) weather.comfort.feelsLike else weather.temperature
        // The current season must appear in the entry's season list; otherwise none of the other
        // checks run and the scene is refused.
        if (conditions.getSeasons().contains(view.getContext().getEnvironment().getSeasonId())) {
            // An empty cloud list accepts any sky; a non-empty one must contain the current cloud
            // id.
            if (!conditions.getCloudIds().isEmpty() && !conditions.getCloudIds().contains(cloudId)) return false
            // Ranges built with .. include both ends, and an unknown temperature or feels-like
            // value skips its check instead of failing it.
            if (weather.temperature.isProvided() && !temperatureRange.contains(weather.temperature.getValue())) return false
            if (feelsLike.isProvided() && !feelsLikeRange.contains(feelsLike.getValue())) return false
            val range = conditions.getHours()
            // Both hour bounds are inclusive, so with hours 6..20 a reading of exactly 20 passes
            // and anything above it is refused.
            if (hourFraction < range.first || hourFraction > range.last) return false
            if (!conditions.isUpsetAllowed() && behavior.isUpset()) return false
            if (!conditions.isFogAllowed() && fog.isPresent()) return false
            // Rain blocks the scene only when the entry disallows it.
            return conditions.isRainAllowed() || !sky.isRaining()
        }
        return false
    }

    /**
     * Does nothing unless scriptActive is set, so scripts started while it is false keep running
     * under the play methods that call this.
     */
    private fun stopCurrentScript() {
        if (!scriptActive) return
        script?.cancel()
        script = null
        scriptActive = false
        // Closes the door that tryLockPlayer opens.
        villageModel.getDoor().close()
    }

    /**
     * True only for a running DelayScript, and never while scriptActive is set.
     */
    fun isDelayScriptPending(): Boolean {
        if (scriptActive) return false
        val current = script ?: return false
        return current is DelayScript && current.isRunning
    }

    /**
     * A pending pause counts as not busy; otherwise only an OutdoorHomeScene can count as busy.
     */
    fun isBusyWithPose(): Boolean {
        if (isDelayScriptPending()) return false
        val current = script ?: return false
        if (current is OutdoorHomeScene) {
            // These three single actions count as busy whatever else their state is.
            if (current is GrandpaSingleAction && current.cmdType in listOf(
                    GrandpaSingleAction.GoOutWithGunAction::class,
                    GrandpaSingleAction.PeepOutAction::class,
                    GrandpaSingleAction.PeepOutCandleAction::class
                )
            ) {
                return true
            }
            // Any other home scene counts as busy only while its command type is one of the two
            // home states.
            return current.cmdType in listOf(
                TurnableCharacter.HomeInState::class,
                TurnableCharacter.HomeOutState::class
            )
        }
        return false
    }

    /**
     * Reports night from the character's context; isChickenLoaded refuses at night because of it.
     */
    private fun isContextBusy(): Boolean {
        return context.light.isNight()
    }

    fun isChickenLoaded(): Boolean {
        if (isContextBusy()) return false
        val chickenHash = NameHash.fromName("chicken")
        // Takes the first child whose name hash matches; a missing child or one that is not an
        // Actor gives false.
        val chicken = villageModel.getContainer().getChildren()
            .firstOrNull { it.nameHash == chickenHash } as? Actor ?: return false
        return chicken.getBody().isLoaded()
    }

    /**
     * Only asks the Mood to update itself; it is called by start and on every weather change.
     */
    private fun stopActivity() {
        behavior.update()
    }

    /**
     * Mood state 0 uses the two-way idle table; every other state uses the full weighted table.
     */
    private fun pickRandomAction(): Pair<Outcome, OutdoorHomeScene?> {
        return when (behavior.getState()) {
            0 -> createIdleAction()
            else -> createWeightedAction()
        }
    }

    /**
     * Both entries weigh 1.0, so single action 0 and single action 3 are equally weighted.
     */
    private fun createIdleAction(): Pair<Outcome, OutdoorHomeScene?> {
        val value = WeightedRandom(
            arrayOf(
                Pair(1.0f, 0),
                Pair(1.0f, 1)
            )
        ).next()
        return when (value) {
            0 -> Pair(Outcome.SUCCESS, GrandpaSingleAction(this, 0))
            1 -> Pair(Outcome.SUCCESS, GrandpaSingleAction(this, 3))
            else -> throw Exception("Unknown action")
        }
    }

    /**
     * With the Mood neither tired nor sleepy, the weights sum to 126.5, of which 100 rests on
     * entry 23; being tired raises entry 11 from 1 to 9, and being sleepy raises entry 20 from 0.1
     * to 9.
     */
    private fun createWeightedAction(): Pair<Outcome, OutdoorHomeScene?> {
        val tired = behavior.isTired()
        val options = arrayOf(
            Pair(1.0f, 0),
            Pair(1.0f, 1),
            Pair(1.0f, 2),
            Pair(1.0f, 3),
            Pair(1.0f, 4),
            Pair(1.0f, 5),
            Pair(1.0f, 6),
            Pair(1.0f, 7),
            Pair(1.0f, 8),
            Pair(1.0f, 9),
            Pair(0.4f, 10),
            Pair(if (tired) 9.0f else 1.0f, 11),
            Pair(1.0f, 12),
            Pair(1.0f, 13),
            Pair(1.0f, 14),
            Pair(1.0f, 15),
            Pair(1.0f, 16),
            Pair(1.0f, 17),
            Pair(1.0f, 18),
            Pair(1.0f, 19),
            Pair(if (behavior.isSleepy()) 9.0f else 0.1f, 20),
            Pair(1.0f, 21),
            Pair(1.0f, 22),
            Pair(100.0f, 23),
            Pair(1.0f, 24),
            Pair(1.0f, 25),
            Pair(1.0f, 26),
            Pair(1.0f, 27),
            Pair(1.0f, 28)
        )
        val pick = WeightedRandom(options).next()
        // Entries 7, 19, 21 and 23 go through helpers that can return FAILED with no scene, and
        // entries 7 and 19 start their scene inside the helper.
        return when (pick) {
            0 -> Pair(Outcome.SUCCESS, GrandpaWorkoutScene(this, 0, behavior))
            1 -> Pair(Outcome.SUCCESS, GrandpaWorkoutScene(this, 1, behavior))
            2 -> Pair(Outcome.SUCCESS, GrandpaSwimming(this, false, behavior))
            3 -> Pair(Outcome.SUCCESS, GrandpaSwimming(this, true, behavior))
            4 -> Pair(Outcome.SUCCESS, WellScene(this))
            5 -> Pair(Outcome.SUCCESS, GrandpaWoodcutter(this, behavior))
            6 -> Pair(Outcome.SUCCESS, WanderScene(this, behavior))
            // Fails at once when there is no dog, before any script is stopped.
            7 -> tryPlayWithLayer(landscapeLayer, 0) { k -> k.setHomeState(behavior.getHomeState()) }
            8 -> Pair(Outcome.SUCCESS, GrandpaSunbathe(this))
            9 -> Pair(Outcome.SUCCESS, GrandpaDiggingScene(this, behavior))
            10 -> Pair(Outcome.SUCCESS, GrandpaBasketActor(this, behavior))
            11 -> Pair(Outcome.SUCCESS, GrandpaBenchScene(this, 0, behavior))
            12 -> Pair(Outcome.SUCCESS, ShamanScene(this, behavior))
            13 -> Pair(Outcome.SUCCESS, GrandpaRoutineScene(this, behavior))
            14 -> Pair(Outcome.SUCCESS, GrandpaMowerActor(this, behavior))
            15 -> Pair(Outcome.SUCCESS, ArtistActor(this, randomSource.nextInt(2)))
            16 -> Pair(Outcome.SUCCESS, PigSleddingScene(this, behavior))
            17 -> Pair(Outcome.SUCCESS, SkiGrandpaActor(this, behavior))
            18 -> Pair(Outcome.SUCCESS, GrandpaIceSkating(this, behavior))
            19 -> playSnowScript(0) { k -> k.setHomeState(behavior.getHomeState()) }
            20 -> Pair(Outcome.SUCCESS, GrandpaCoffee(this, behavior))
            // Returns no scene, so a success here makes runNextScript go straight to a pause.
            21 -> tryLockPlayer()
            22 -> Pair(Outcome.SUCCESS, PigPursuit(this))
            // At night or without a loaded chicken this fails, which spends one of runNextScript's
            // attempts on the heaviest entry.
            23 -> chooseMostCommonScript()
            24 -> createRandomScript()
            25 -> Pair(Outcome.SUCCESS, GrandpaWorkoutScene(this, 2, behavior))
            26 -> Pair(Outcome.SUCCESS, GrandpaBenchScene(this, 3, behavior))
            27 -> Pair(Outcome.SUCCESS, GrandpaBenchScene(this, 1, behavior))
            28 -> Pair(Outcome.SUCCESS, GrandpaBenchScene(this, 2, behavior))
            else -> throw Exception("Unknown action")
        }
    }

    /**
     * Fails while the door is already open; otherwise it opens the door and succeeds with no
     * scene.
     */
    private fun tryLockPlayer(): Pair<Outcome, OutdoorHomeScene?> {
        val playerIsControlLess = villageModel.getDoor().isOpen()
        if (playerIsControlLess) {
            return Pair(Outcome.FAILED, null)
        }
        villageModel.getDoor().setOpen(true)
        return Pair(Outcome.SUCCESS, null)
    }

    /**
     * Needs the chicken to be loaded, and fails as well when there are no animals to count.
     */
    private fun chooseMostCommonScript(): Pair<Outcome, OutdoorHomeScene?> {
        if (!isChickenLoaded()) {
            return Pair(Outcome.FAILED, null)
        }
        // Count the animals by type and react to the most common one
        val animalCounts = LinkedHashMap<Int, Int>()
        // A LinkedHashMap keeps first-seen order, and maxByOrNull returns the first maximum, so
        // with counts {3: 2, 25: 2} type 3 wins the tie.
        villageModel.getAnimals().forEachAnimal { animal ->
            animalCounts[animal.getTypeId()] = (animalCounts[animal.getTypeId()] ?: 0) + 1
        }
        val mostCommonAnimal =
            animalCounts.entries.maxByOrNull { it.value } ?: return Pair(Outcome.FAILED, null)
        // Only type id 25 leads to single action 1; any other winner sends him to the bench.
        return if (mostCommonAnimal.key == 25) {
            Pair(Outcome.SUCCESS, GrandpaSingleAction(character = this, action = 1))
        } else {
            Pair(Outcome.SUCCESS, GrandpaBenchActor(this, behavior))
        }
    }

    /**
     * Returns without scheduling anything when the character is disposed or scripts are turned off
     * in debug, which ends the cycle.
     */
    fun runNextScript() {
        if (isDisposed() || DebugFlags.scriptsDisabled) {
            return
        }
        // While an outside script holds control, this only queues another pause.
        if (scriptActive) {
            playDelayScript()
            return
        }
        // Refreshed once per selection round, before any candidate scene is built.
        updateSeason()
        // Try a limited number of random picks before falling back to a pause
        repeat(64) {
            // Each attempt draws a fresh action from the mood; a null scene with SUCCESS means the
            // action already took effect without a script (e.g. the door was opened), so selection
            // stops and he rests before the next pick, while a null scene with FAILED just spends
            // one of the 64 attempts.
            val selected = pickRandomAction()
            val scene = selected.second
            // Helpers that already ran their scene return it non-null, so they reach the checks
            // below as well.
            if (scene == null) {
                if (selected.first == Outcome.SUCCESS) return playDelayScript()
                return@repeat
            }
            // Scenes already started inside a helper report running and are not set up or given
            // the listener a second time.
            if (isScriptAllowed(scene)) {
                if (!scene.isRunning) {
                    scene.setHomeState(behavior.getHomeState())
                    scene.onFinishSignal.addListener(scriptFinishedListener)
                    runScript(scene)
                }
                return
            } else if (scene.isRunning) {
                scene.cancel()
            }
        }
        // All 64 attempts failed or were refused, so he pauses and selection runs again after the
        // delay.
        playDelayScript()
    }

    /**
     * Unlike most play methods, this one leaves the scene's home state unset.
     */
    fun playIdleScript(idleVariant: Int = 0) {
        stopCurrentScript()
        updateSeason()
        val script = TestbedScene(this, behavior, idleVariant)
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
    }

    fun playGreetScript() {
        stopCurrentScript()
        updateSeason()
        val script = WalkAroundHouseScene(this)
        script.setHomeState(behavior.getHomeState())
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
    }

    fun playRestScript(restVariant: Int = 0) {
        stopCurrentScript()
        updateSeason()
        val script = WellScene(this, restVariant)
        script.setHomeState(behavior.getHomeState())
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
    }

    fun playStretchScript(stretchVariant: Int) {
        stopCurrentScript()
        updateSeason()
        val script = WanderScene(this, behavior, stretchVariant)
        script.setHomeState(behavior.getHomeState())
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
    }

    fun playWaveScript(waveVariant: Int = 0) {
        stopCurrentScript()
        updateSeason()
        val script = GrandpaWoodcutter(this, behavior, waveVariant)
        script.setHomeState(behavior.getHomeState())
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
    }

    /**
     * Winter gives the winter fishing scene and any other season gives the plain one; the result
     * is always SUCCESS and is not run here.
     */
    fun createRandomScript(faceSide: Int = 0): Pair<Outcome, OutdoorHomeScene> {
        val script: OutdoorHomeScene = if (view.getContext().getEnvironment().getSeasonId() == "winter") {
            GrandpaWinterFishingScene(this, faceSide)
        } else {
            GrandpaFishing(this, faceSide)
        }
        return Pair(Outcome.SUCCESS, script)
    }

    fun isScriptActive(): Boolean {
        return scriptActive
    }

    /**
     * The value from random.next(3) picks the workout variant, while sitVariant is passed through
     * to the scene.
     */
    fun playRandomSitScript(sitVariant: Int) {
        stopCurrentScript()
        updateSeason()
        val action = random.next(3)
        val script = GrandpaWorkoutScene(this, action, behavior, sitVariant)
        script.setHomeState(behavior.getHomeState())
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
    }

    fun playSitScript(sitVariant: Int) {
        stopCurrentScript()
        updateSeason()
        val script = GrandpaWorkoutScene(this, 2, behavior, sitVariant)
        script.setHomeState(behavior.getHomeState())
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
    }

    fun playLayingScript(laySide: Int) {
        stopCurrentScript()
        updateSeason()
        val script = GrandpaCoffee(this, behavior, laySide)
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
    }

    /**
     * Does not stop the current script first; the pause runs on the stage ticker.
     */
    fun playDelayScript() {
        if (isDisposed()) return
        // Both ranges give 20000..30000 ms unless quickIdle shortens the normal one, and nextInt
        // includes both ends.
        val delayMs = if (view.getContext().renderMode == 4) {
            randomSource.nextInt(alternateIdleRange)
        } else {
            randomSource.nextInt(normalIdleRange)
        }
        // The drawn milliseconds become the DelayScript's duration, which delayScriptListener
        // later turns into seconds.
        val script = DelayScript(delayMs.toLong())
        script.setTicker(view.getStage().ticker)
        script.onFinishSignal.addListener(delayScriptListener)
        runScript(script)
    }

    fun setSeasonOverride(season: String?) {
        seasonOverride = season
    }

    fun setScriptActive(active: Boolean) {
        scriptActive = active
    }

    /**
     * Closes the loop: a finished pause advances the Mood and starts the next selection.
     */
    private val delayScriptListener = object : EventListener<Script.Event> {
        override fun onEvent(e: Script.Event) {
            // A cancelled pause neither advances the Mood nor picks again.
            if (e.script.isCancelled) return
            val timerScript = e.script as DelayScript
            // Divides by 1000, so a 25000 ms pause advances the Mood by 25.0.
            behavior.advanceTime(timerScript.getDuration() / 1000.0f)
            runNextScript()
        }
    }

    fun playPoseScript(poseVariant: Int, poseSide: Int = 0) {
        stopCurrentScript()
        updateSeason()
        val script = GrandpaBenchScene(this, poseVariant, behavior, poseSide)
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
    }

    fun playWalkOrRun(mode: Boolean, side: Int = 0) {
        stopCurrentScript()
        updateSeason()
        val walkScript = GrandpaSwimming(this, mode, behavior, side)
        walkScript.setHomeState(behavior.getHomeState())
        walkScript.onFinishSignal.addListener(scriptFinishedListener)
        runScript(walkScript)
    }

    /**
     * Winter with WEST gives "winter_american", winter elsewhere gives "winter2", any other season
     * with WEST gives "american", and otherwise the override is used or, when it is null, a fresh
     * random pick of "holiday" or "normal".
     */
    private fun updateSeason() {
        val region = village.getLocale().getRegion()
        this.season = if (view.getContext().getEnvironment().getSeasonId() == "winter") {
            if (region == VillageLocale.Region.WEST) "winter_american" else "winter2"
        } else if (region == VillageLocale.Region.WEST) {
            "american"
        } else {
            seasonOverride ?: listOf("holiday", "normal").random()
        }
    }

    /**
     * After any uncancelled scene, this feeds the scene's elapsed time into the Mood and schedules
     * a pause, so each scene is followed by a delay and not straight away by another scene.
     */
    private val scriptFinishedListener = object : EventListener<Script.Event> {
        override fun onEvent(e: Script.Event) {
            if (e.script.isCancelled) return
            val s = e.script as ScriptBase
            behavior.advanceTime(s.elapsedTime)
            playDelayScript()
        }
    }

    /**
     * Neither stops the current script nor sets a home state, and it plays the named animation in
     * the given direction.
     */
    fun playAnimation(
        animation: String,
        direction: Int = 0
    ) {
        updateSeason()
        val s = GrandpaSingleAnimationScene(this, animation, direction)
        s.onFinishSignal.addListener(scriptFinishedListener)
        runScript(s)
    }

    /**
     * Kept in a field so that doDispose can remove the same instance that start added.
     */
    private val weatherChangeListener: (Any?) -> Unit = { stopActivity() }

    fun playRoutineScript(routineVariant: Int) {
        stopCurrentScript()
        updateSeason()
        val script = GrandpaRoutineScene(this, behavior, routineVariant)
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
    }

    fun playDiggingScript(diggingVariant: Int) {
        stopCurrentScript()
        updateSeason()
        val script = GrandpaDiggingScene(this, behavior, diggingVariant)
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
    }

    /**
     * faceSide only picks the fishing scene's facing; the season picks the kind of fishing.
     */
    fun playScriptFromPool(faceSide: Int) {
        playScript(createRandomScript(faceSide).second)
    }

    fun playStateScript(state: Int) {
        stopCurrentScript()
        updateSeason()
        val script = GrandpaIceSkating(this, behavior, state)
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
    }

    /**
     * Runs any script as given, including ones without a home state, and still routes its finish
     * through scriptFinishedListener.
     */
    fun playScript(script: Script) {
        stopCurrentScript()
        updateSeason()
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
    }

    fun playBlendScript(blendVariant: Int = 0) {
        stopCurrentScript()
        updateSeason()
        val script = GrandpaKite(this, blendVariant)
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
    }

    fun playPeekScript(peekVariant: Int = 0) {
        stopCurrentScript()
        updateSeason()
        val script = GrandpaMowerActor(this, behavior, peekVariant)
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
    }

    fun playEatScript(eatScript: Int) {
        stopCurrentScript()
        updateSeason()
        val script = GrandpaBasketActor(this, behavior, eatScript)
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
    }

    /**
     * Returns FAILED with no scene when conditions refuse the snowman.
     */
    fun playSnowScript(
        snowVariant: Int,
        beforeRun: (OutdoorHomeScene) -> Unit
    ): Pair<Outcome, OutdoorHomeScene?> {
        // The current script is stopped before the conditions check, so a refusal still leaves him
        // without a script.
        stopCurrentScript()
        updateSeason()
        val script = GrandpaSnowman(this, behavior, snowVariant)
        if (!isScriptAllowed(script)) {
            return Pair(Outcome.FAILED, null)
        }
        // Called after the check and before the listener is attached and the script runs;
        // runNextScript uses it to copy the Mood's home state.
        beforeRun(script)
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
        return Pair(Outcome.SUCCESS, script)
    }

    fun playDefaultScript() {
        stopCurrentScript()
        updateSeason()
        val script = PigPursuit(this)
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
    }

    fun playPoleScript(poleScript: Int) {
        stopCurrentScript()
        updateSeason()
        val script = PigSleddingScene(this, behavior, poleScript)
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
    }

    fun playKnockScript(stateType: Int) {
        stopCurrentScript()
        updateSeason()
        val script = ShamanScene(this, behavior, stateType)
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
    }

    fun playSpecialScript(specialVariant: Int, faceSide: Int = 0) {
        stopCurrentScript()
        updateSeason()
        val script = ArtistActor(this, specialVariant, faceSide)
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
    }

    /**
     * The layer is only checked for null and is not handed to the scene, which is always a
     * DogFetchScene.
     */
    fun tryPlayWithLayer(
        layer: Actor?,
        faceSide: Int,
        beforeRun: (OutdoorHomeScene) -> Unit
    ): Pair<Outcome, OutdoorHomeScene?> {
        // Checked before stopping, so a missing dog leaves the current script untouched.
        if (layer == null) {
            return Pair(Outcome.FAILED, null)
        }
        stopCurrentScript()
        updateSeason()
        val script = DogFetchScene(this, behavior, faceSide)
        if (!isScriptAllowed(script)) {
            return Pair(Outcome.FAILED, null)
        }
        beforeRun(script)
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
        return Pair(Outcome.SUCCESS, script)
    }

    fun playWorkScript(shortcutIndex: Int) {
        stopCurrentScript()
        updateSeason()
        val script = SkiGrandpaActor(this, behavior, shortcutIndex)
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
    }

    fun playPassiveScript(passiveVariant: Int) {
        stopCurrentScript()
        updateSeason()
        val script = GrandpaSunbathe(this, passiveVariant)
        script.onFinishSignal.addListener(scriptFinishedListener)
        runScript(script)
    }

    /**
     * Skipped entirely while scriptActive is set, and it does not stop the current script.
     */
    fun playRandomWalk() {
        if (scriptActive) return
        updateSeason()
        val walkScript = when {
            behavior.getState() == 0 -> {
                // In state 0, energy jittered by randomAround decides between single actions 3 and
                // 0; outside state 0, night gives action 5 and day gives action 4.
                if (MathUtil.randomAround(behavior.getEnergy(), 0.1f, 0.0f) > 0.5f) {
                    GrandpaSingleAction(character = this, action = 3)
                } else {
                    GrandpaSingleAction(character = this, action = 0)
                }
            }
            view.getContext().light.isNight() -> GrandpaSingleAction(character = this, action = 5)
            else -> GrandpaSingleAction(character = this, action = 4)
        }
        // State 0 always drops energy to 0.05; other states subtract 0.1 with a floor of 0.05, so
        // 0.3 becomes 0.2 and 0.12 becomes 0.05.
        if (behavior.getState() == 0) {
            behavior.setEnergy(0.05f)
        } else {
            behavior.setEnergy(kotlin.math.max(0.05f, behavior.getEnergy() - 0.1f))
        }
        walkScript.setHomeState(behavior.getHomeState())
        walkScript.onFinishSignal.addListener(scriptFinishedListener)
        runScript(walkScript)
    }

    // The scenes the life part starts by name; each runs the scene its name points to.

    fun startAxe() = playWaveScript()

    fun startBench(stage: Int) = playPoseScript(stage)

    fun startBucket() = playRestScript()

    /**
     * Goes through playScript, so the coffee scene is not given a home state.
     */
    fun startCup(flags: Int) = playScript(GrandpaCoffee(this, behavior, flags))

    /**
     * duck is passed as the scene's mode flag.
     */
    fun startSwim(duck: Boolean) = playWalkOrRun(duck)

    /**
     * flags is used only as the facing side.
     */
    fun startFishing(flags: Int) = playScriptFromPool(flags)

    fun startSkating(flags: Int) = playStateScript(flags)

    fun startSki(flags: Int) = playWorkScript(flags)

    fun startSleigh(flags: Int) = playPoleScript(flags)

    /**
     * Returns the same outcome pair as playSnowScript, so callers must check for FAILED.
     */
    fun startSnowman(flags: Int, beforeRun: (OutdoorHomeScene) -> Unit) = playSnowScript(flags, beforeRun)

    fun startSpade(flags: Int) = playDiggingScript(flags)

    fun startSunbathe(flags: Int) = playPassiveScript(flags)

    fun startTambourine(flags: Int) = playKnockScript(flags)

    fun startTest() = playIdleScript()

    /** On the bench with something to do: 1 the guitar, 2 the balalaika, 3 a book. */
    fun startSeatedActivity(activity: Int, flags: Int) = playPoseScript(activity, flags)

    fun startPigChase() = playDefaultScript()

    fun startKite() = playBlendScript()

    /**
     * The same scene as playSitScript, but through playScript, which sets no home state.
     */
    fun startYoga(flags: Int) = playScript(GrandpaWorkoutScene(this, 2, behavior, flags))

    /**
     * Workout variant 1, which also skips the home state.
     */
    fun startWorkout(flags: Int) = playScript(GrandpaWorkoutScene(this, 1, behavior, flags))

    fun startTurns() = playGreetScript()

    fun startArtist(variant: Int) = playSpecialScript(variant)

    fun startScythe() = playPeekScript()

    fun startMushroom(flags: Int) = playEatScript(flags)

    fun startThinking(flags: Int) = playStretchScript(flags)

    /**
     * Fails without stopping anything if dog is null.
     */
    fun startDogPlay(dog: Actor, flags: Int, beforeRun: (OutdoorHomeScene) -> Unit) = tryPlayWithLayer(dog, flags, beforeRun)

    /** No scene of the tree exists: he steps out and shakes the tree, the scene's one animation. */
    fun startTree(flags: Int) = playScript(GrandpaSingleAnimationScene(this, "tree/shake", flags))

    /** Joins grandma's painting of the Mona Lisa as her partner. */
    fun joinMona(variant: Int, depth: Int) = playSpecialScript(variant, depth)

    /**
     * FAILED with no scene lets runNextScript move to its next attempt; SUCCESS with no scene
     * makes it pause.
     */
    enum class Outcome { SUCCESS, FAILED }

    /**
     * Removes the weather listener added in start.
     */
    override fun doDispose() {
        super.doDispose()
        view.getContext().getWeather().onChange.remove(weatherChangeListener)
    }

    /**
     * Must be called once the character is ready: it adds the weather listener, updates the Mood,
     * then starts the cycle.
     */
    fun start() {
        view.getContext().getWeather().onChange.add(weatherChangeListener)
        stopActivity()
        // Render mode 4 or quickIdle begins with a pause; otherwise a scene is chosen at once.
        if (view.getContext().renderMode == 4 || DebugFlags.quickIdle) {
            playDelayScript()
        } else {
            runNextScript()
        }
    }

    /**
     * Pause lengths in milliseconds; quickIdle narrows the normal range to 8000..8001, about eight
     * seconds.
     */
    companion object {
        // Pause lengths between scripts, in milliseconds
        private val normalIdleRange = if (DebugFlags.quickIdle) IntRange(8000, 8001) else IntRange(20000, 30000)
        /**
         * Used for render mode 4 whatever quickIdle says.
         */
        private val alternateIdleRange = IntRange(20000, 30000)
    }
}
