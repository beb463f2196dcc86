/*
 * Runs the village landscape's living layer: it preloads the door, well, stump, tree, tree overlay
 * and, when allowed, snowman Spine objects. On attach it builds the controllers and the animal and
 * character actors from those objects and starts them, and on detach it tears them down again
 * while keeping the preloaded objects for the next attach. Context, sky and weather signals are
 * wired on attach and unwired on detach. Sky changes drive the tree sway and the storm particles,
 * and weather adds or removes a rain entry on the event bus. A Spine manager id is created when
 * the sky loads and destroyed in dispose, after the Spine objects and the loader are released, and
 * many accessors hand the same door, bench, flock, container and paths to scenes under the names
 * those scenes use.
 */
package app.character

import grandma.scene.GrandmaBenchScene
import sound.SoundManager
import rs.lib.mp.pixi.DisplayObjectContainer
import level.TrailManager
import stage.Actor
import app.pet.idle.Cat
import chicken.ChickenFlock
import context.LandscapeContextDelta
import controller.BenchController
import controller.DoorController
import cow.CowActor
import debug.LogFlags
import debug.SceneStartFlags
import app.dog.DogActor
import events.EventBus
import grandma.GrandmaCharacter
import app.grandpa.GrandpaCharacter
import app.grandpa.PigPursuit
import app.farm.animal.HorseActor
import jni.SpineManagers
import landscape.LandscapeEnvironment
import level.LevelMap
import threading.MainThread
import threading.ThreadUtil
import landscape.LifePart
import loader.SpineLoader
import loader.SpineLoaderFactory
import math.MathUtil
import math.RgbaColor
import pig.PigActor
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.core.logInfo
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.lib.mp.gl.actor.ActorUtil
import rs.lib.mp.gl.actor.SpineActor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.spine.SpineObject
import scene.SceneController
import tractor.TractorActor
import util.DirectionUtils
import yo.nativeland.village.VillageLandscape
import yo.nativeland.village.VillageLocale as VillageInfo

class VillageLifePart(landscape: VillageLandscape, path: String) : LifePart(landscape, path) {

    /**
     * Stays null unless the preload loaded the snowman. Unlike the other preloaded objects, it is
     * never required to be non-null.
     */
    var snowmanObject: SpineObject? = null
    /**
     * Filled by the preload callback and read by onSkyChange, which sways it through track 1 of
     * its animation state.
     */
    var treeObject: SpineObject? = null
        private set
    /**
     * 0 while no manager exists. doLoadSky sets it, and doDispose destroys the manager and resets
     * it to 0.
     */
    var spineManagerId = 0L
        private set
    /**
     * The actors are assigned in doAfterAttach, so reading them before the first attach throws
     * UninitializedPropertyAccessException.
     */
    lateinit var grandpaActor: GrandpaCharacter
    lateinit var dogActor: DogActor
    lateinit var catActor: Cat
    lateinit var horseActor: HorseActor
    lateinit var cowActor: CowActor
    lateinit var pigActor: PigActor
    lateinit var treeActor: Actor
    private lateinit var tractorActor: TractorActor
    lateinit var grandmaActor: GrandmaCharacter
    /**
     * The door, well, stump and tree overlay objects are required: doAfterAttach wraps each in
     * checkNotNull and throws if the preload left one null.
     */
    private var doorObject: SpineObject? = null
    private var wellObject: SpineObject? = null
    private var stumpObject: SpineObject? = null
    private var treeAddObject: SpineObject? = null
    lateinit var chickenFlock: ChickenFlock
    lateinit var doorController: DoorController
    lateinit var benchController: BenchController

    /**
     * Built from the renderer on first access, usually in doLoadSky or doSetPaused. doDispose
     * disposes it, and creates it first if nothing has used it yet.
     */
    val spineLoader: SpineLoader by lazy { createSpineLoader() }
    /**
     * Built with the landscape when the part is constructed, and refreshed on each attach.
     */
    private val cacheController = CacheController(landscape)

    val pathSet
        get() = cacheController.getPathSet()

    fun refreshCache() {
        cacheController.refresh()
    }

    val villageLandscape: VillageLandscape
        get() = getLandscape() as VillageLandscape

    /**
     * getPathIds returns this list in exactly this order.
     */
    val chickenSpots = listOf(24, 5, 0, 23, 1, 21, 22)
    /**
     * cellIndices returns this list as-is.
     */
    val grazingSpots = listOf(39, 38, 37, 43, 15, 11, 42, 29, 30, 31, 32)

    val sceneController = SceneController(this)

    companion object {
        // Kept in the companion, so it applies to every instance. It only gates creating the
        // snowman in doAfterAttach; loading it is gated separately by isSnowmanRecent and the
        // debug flags.
        private var snowmanEnabled = false

        fun setSnowmanEnabled(value: Boolean) {
            snowmanEnabled = value
        }
    }

    /**
     * Name of the storm animation last set on track 0 of the tree overlay, or empty when there is
     * none. onSkyChange compares against it so an unchanged wind level does not restart the same
     * animation.
     */
    private var currentStormAnimation: String = ""

    /** The levels the animals walk on. */
    val levelMap = LevelMap.village()

    /** The house's door, whose animations go with the characters that pass through it. */
    val animator: DoorController
        get() = doorController

    /** The x of the screen's edge on the side the direction faces. */
    fun getScreenEdgeX(direction: Int): Float = if (direction == DirectionUtils.RIGHT) getLandscapeView().getStage().width else 0f

    fun getScheduler(): MainThread = ThreadUtil.mainThread()

    fun getEnvironment(): LandscapeEnvironment = getLandscape().getContext().getEnvironment()

    /**
     * Each load callback stores its object, and checkNotNull makes a missing required object throw
     * inside that callback. The composite is started here, so the caller gets back a task that is
     * already running.
     */
    override fun doCreatePreloadTask(): Task {
        val tasks = CompositeTask()
        tasks.add(actorFactory.loadDoor { doorObject = checkNotNull(it) })
        tasks.add(actorFactory.loadWell { wellObject = checkNotNull(it) })
        tasks.add(actorFactory.loadStump { stumpObject = checkNotNull(it) })
        tasks.add(actorFactory.loadTree { treeObject = checkNotNull(it) })
        tasks.add(actorFactory.loadTreeAdd { treeAddObject = checkNotNull(it) })
        // The snowman is loaded only if it was built within the last week or a debug flag asks for
        // it.
        if (isSnowmanRecent() || LogFlags.showSnowman || LogFlags.catOnly) {
            tasks.add(actorFactory.loadSnowman { snowmanObject = it })
        }
        tasks.start()
        return tasks
    }

    /**
     * Order matters: cache and scene controller first, then listeners and effects, then the door
     * and bench controllers. Next come every actor and initActors, then the actor starts, then the
     * static objects, and grandpa starts last.
     */
    override fun doAfterAttach() {
        super.doAfterAttach()
        logInfo("=== LifePart.doAfterAttach()")
        ActorUtil.prepare(getContainer())

        cacheController.refresh()

        sceneController.attach(getLandscapeView())
        // Cleared so that the onSkyChange call at the end of attach sets the storm animation
        // afresh, instead of matching a name left over from the previous attach.
        currentStormAnimation = ""

        getLandscape().getContext().onChange.add(::onLandscapeContextChange)
        getLandscape().getView().getSky().onChange.add(::onSkyChange)
        getLandscape().getView().getModel().getWeather().onChange.add(::onWeatherChange)
        // Detach lets go of the bus's listeners and the effects, so they are set up on each attach.
        effectScheduler.subscribe(SceneEffects.RAIN, ambientController)
        sceneEffects = SceneEffects(this)

        doorController = DoorController(checkNotNull(doorObject), getLandscapeView())
        benchController = BenchController(getLandscapeView())

        chickenFlock = ChickenFlock(getLandscapeView())
        grandpaActor = actorFactory.createGrandpa()
        dogActor = actorFactory.createDog()
        horseActor = actorFactory.createHorse()
        cowActor = actorFactory.createCow()
        pigActor = actorFactory.createPig()
        catActor = actorFactory.createCat()
        tractorActor = actorFactory.createTractor()
        grandmaActor = actorFactory.createGrandma()
        // Runs only after every actor above has been assigned.
        actorFactory.initActors()

        // The horse always starts. In catOnly mode every other actor stays idle, except the cat,
        // which starts after the static objects.
        horseActor.start()
        if (!LogFlags.catOnly) {
            dogActor.start()
            cowActor.start()
            tractorActor.start()
            grandmaActor.start()
            catActor.start()
            chickenFlock.start()
        }

        // The static scene objects; only the tree is kept, as treeActor.
        actorFactory.createWell(checkNotNull(wellObject))
        actorFactory.createStump(checkNotNull(stumpObject))
        treeActor = actorFactory.createTree(checkNotNull(treeObject))
        actorFactory.createTreeAdd(checkNotNull(treeAddObject))
        if (isSnowmanRecent() || snowmanEnabled) {
            actorFactory.createSnowman(snowmanObject)
        }

        if (LogFlags.catOnly) {
            catActor.start()
        }
        // Grandpa picks his first scene once the scene's objects stand.
        if (!LogFlags.catOnly) grandpaActor.start()

        // Applies the current wind once, so the tree and overlay match it without waiting for the
        // next sky change.
        onSkyChange(null)
        if (LogFlags.debug) {
            // "patty_cake" is an empty branch in doRunScript, so this only returns true.
            playPattyCake()
        }

        logInfo("=== ~LifePart.doAfterAttach()")
    }

    /**
     * Undoes doAfterAttach: the door controller and effects go first, then the Spine objects are
     * taken off their actors, then the actors are disposed, the listeners removed and the bus
     * cancelled and disposed. The Spine objects themselves survive until doDispose.
     */
    override fun doDetach() {
        logInfo("=== LifePart.doDetach()")

        doorController.dispose()

        sceneEffects.dispose()

        removeSpineFromParent(getContainer().getChildByName("door_spn"), doorObject)
        removeSpineFromParent(getContainer().getChildByName("well_spn"), wellObject)
        removeSpineFromParent(getContainer().getChildByName("stump_spn"), stumpObject)
        removeSpineFromParent(getContainer().getChildByName("tree_spn"), treeObject)
        removeSpineFromParent(getContainer().getChildByName("tree_add_spn"), treeAddObject)
        // The snowman is searched for recursively; the other objects are looked up only among the
        // container's direct children.
        removeSpineFromParent(getContainer().getChildByNameOrNullRecursive("snowman_spn"), snowmanObject)

        disposeActors()

        getLandscape().getContext().onChange.remove(::onLandscapeContextChange)
        getLandscape().getView().getSky().onChange.remove(::onSkyChange)
        getLandscape().getView().getModel().getWeather().onChange.remove(::onWeatherChange)

        // Pending entries such as rain are cancelled before the bus itself is disposed.
        effectScheduler.cancelAll()
        effectScheduler.dispose()

        logInfo("=== ~LifePart.doDetach()")
    }

    /**
     * Disposing twice throws. The Spine objects and loader are released before super.doDispose,
     * and the manager is checked for consistency and destroyed only afterwards.
     */
    override fun doDispose() {
        logInfo("=== LifePart.doDispose()")
        if (isDisposed) {
            error("LifePart is already disposed")
        }

        disposeSpine(doorObject)
        disposeSpine(wellObject)
        disposeSpine(stumpObject)
        disposeSpine(treeObject)
        disposeSpine(treeAddObject)
        disposeSpine(snowmanObject)

        spineLoader.dispose()

        super.doDispose()

        // check throws IllegalStateException if the runtime reports the manager inconsistent; in
        // that case the manager is not destroyed.
        check(SpineManagers.getRuntime().checkConsistency(spineManagerId))
        SpineManagers.getRuntime().getBridge().destroySpineManager(spineManagerId)
        spineManagerId = 0
    }

    /**
     * Syncs the loader with the play state and creates the Spine manager whose id doDispose later
     * destroys.
     */
    override fun doLoadSky() {
        spineLoader.setPlay(isPlay())
        spineManagerId = SpineManagers.getRuntime().getBridge().createSpineManager()
    }

    // Debug key shortcuts
    override fun onQuickMessage(e: KeyEvent) {
        // Only action 0 is handled. Four codes run the numbered scripts "1" to "4", and the rest
        // run the per-actor test scripts.
        if (e.getAction() != 0) return
        when (e.getKeyCode()) {
            8 -> runScript("1")
            9 -> runScript("2")
            10 -> runScript("3")
            11 -> runScript("4")
            31 -> runScript("test_cat")
            32 -> runScript("test_dog")
            35 -> runScript("test_grandpa")
            36 -> runScript("test_horse")
            41 -> runScript("test_grandma")
            51 -> runScript("test_cow")
        }
    }

    override fun doSetPaused(paused: Boolean) {
        // Pausing stops the loader's play; resuming restarts it.
        spineLoader.setPlay(!paused)
    }

    /**
     * Returns true for any name handled below, including no-op branches. It returns false when
     * detached, for a null name and for an unknown name.
     */
    override fun doRunScript(s: String?): Boolean {
        // Outside debug mode a script runs only while grandpa already has one. For example, "axe"
        // with no grandpa script returns false.
        if (!isAttached || (!LogFlags.debug && grandpaActor.script == null)) return false
        if (s == null) return false

        when (s) {
            "axe" -> grandpaActor.startAxe()
            "bench" -> grandpaActor.startBench(0)
            "bucket" -> grandpaActor.startBucket()
            "cart" -> {
                // Winter picks load 4 or 5 at random, other seasons 2 or 3, and the horse starts
                // that scenario.
                val loads = if (getLandscapeView().getModel().getSeason().getValue() == "winter") listOf(4, 5) else listOf(2, 3)
                val index = loads.random()
                horseActor.startScenario(index, true)
            }
            "cat" -> if (this::catActor.isInitialized) catActor.startAction()
            "cow" -> cowActor.startAction()
            "cup" -> grandpaActor.startCup(SceneStartFlags.whenDebugging(3))
            "dog" -> if (this::dogActor.isInitialized) dogActor.startAction()
            "duck" -> grandpaActor.startSwim(true)
            "fish" -> grandpaActor.stopAndThen { grandpaActor.startFishing(1) }
            "horse" -> {
                // The scenario is picked at random from 0, 1 and 6.
                horseActor.startScenario(mutableListOf(0, 1, 6).random(), true)
            }
            "milk" -> grandmaActor.startMilking(2)
            "mona" -> grandmaActor.startMona(SceneStartFlags.whenDebugging(3)) { playGrandpaMona() }
            "skating" -> grandpaActor.startSkating(1)
            "ski" -> grandpaActor.startSki(1)
            "sleigh" -> grandpaActor.startSleigh(1)
            "snowman" -> { grandpaActor.startSnowman(SceneStartFlags.whenDebugging(3)) { } }
            "spade" -> grandpaActor.startSpade(1)
            "sunbathe" -> grandpaActor.startSunbathe(1)
            "swim" -> grandpaActor.startSwim(false)
            "tamburin" -> grandpaActor.startTambourine(1)
            "test_cat" -> if (this::catActor.isInitialized) catActor.stopAndThen { catActor.startTest() }
            "test_cow" -> cowActor.stopAndThen { cowActor.startTest() }
            "test_dog" -> dogActor.stopAndThen { dogActor.startTest() }
            "test_grandma" -> grandmaActor.stopAndThen { grandmaActor.startTest() }
            "test_grandpa" -> grandpaActor.stopAndThen { grandpaActor.startTest() }
            "test_horse" -> horseActor.stopAndThen { horseActor.startTest() }
            "grandma" -> grandmaActor.stopAndThen { grandmaActor.startAction() }
            "balalayka" -> grandpaActor.startSeatedActivity(2, 1)
            "guitar" -> grandpaActor.startSeatedActivity(1, 1)
            "pig_chase" -> grandpaActor.startPigChase()
            "kite" -> grandpaActor.startKite()
            "book" -> grandpaActor.startSeatedActivity(3, 1)
            "yoga" -> grandpaActor.startYoga(1)
            "workout" -> grandpaActor.startWorkout(1)
            "turns" -> grandpaActor.startTurns()
            "artist" -> grandpaActor.startArtist(0)
            "scythe" -> grandpaActor.startScythe()
            "mushroom" -> grandpaActor.startMushroom(1)
            "thinking" -> grandpaActor.startThinking(1)
            "dog_play" -> grandpaActor.startDogPlay(dogActor, SceneStartFlags.whenDebugging(3)) { }
            "tree" -> grandpaActor.startTree(1)
            "tractor" -> tractorActor.stopAndThen { tractorActor.startDrive(1) }

            "1" -> {
                logInfo("1")
                // Script "1" hands grandpa a PigPursuit to run; script "2" only logs.
                grandpaActor.runScript(PigPursuit(grandpaActor))
            }
            "2" -> {
                logInfo("2")
            }
            "patty_cake" -> {}
            else -> return false
        }
        return true
    }

    /**
     * Acts only if the named child is a SpineActor that is not disposed and the object is
     * non-null. It then detaches the object and gives the actor an empty DisplayObject as its
     * content.
     */
    private fun removeSpineFromParent(e: DisplayObject?, object_: SpineObject?) {
        val b = e as? SpineActor ?: return
        if (!b.isDisposed() && object_ != null) {
            b.removeChild(object_)
            b.content = DisplayObject()
        }
    }

    /**
     * Counts horse taps. The skin is index % 4 taken before the increment, so the 1st tap gives
     * white and the 5th (index 4) gives white again.
     */
    private var horseSkinIndex: Int = 0
    val horseSkinListener = object : EventListener<PointerEvent> {
        override fun onEvent(value: PointerEvent) {
            if (!isAttached) return
            val horse = horseActor.getSpineObject()
            val index = horseSkinIndex
            horseSkinIndex += 1
            when (index % 4) {
                0 -> horse.getSkeleton().setSkin("white")
                1 -> horse.getSkeleton().setSkin("grey")
                2 -> horse.getSkeleton().setSkin("brown")
                3 -> horse.getSkeleton().setSkin("black")
            }
            // Resets to the setup pose so the new skin shows at once.
            horse.getSkeleton().setToSetupPose()
        }
    }

    /**
     * Starts at 0 and advances before use, so the first tap skips the first skin.
     */
    private var grandpaSkinIndex: Int = 0
    /**
     * Computed on first use from the region: five skins in the west, six elsewhere.
     */
    private val grandpaSkins: List<String> by lazy { createGrandpaSkins(landscape) }

    private fun createGrandpaSkins(landscape: VillageLandscape): List<String> {
        return if (landscape.getInfo().getRegion() == VillageInfo.Region.WEST) {
            listOf("american", "naked_flowers", "naked_gray", "naked_strip", "winter")
        } else {
            listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "winter")
        }
    }

    val grandpaSkinListener = object : EventListener<PointerEvent> {
        override fun onEvent(value: PointerEvent) {
            if (!isAttached) return
            grandpaSkinIndex += 1
            // Example in the west, where the size is 5: the first tap gives index 1,
            // "naked_flowers", and the fifth gives 5 % 5 = 0, "american".
            grandpaSkinIndex = grandpaSkinIndex % grandpaSkins.size
            grandpaActor.getSpineObject().getSkeleton().setSkin(grandpaSkins[grandpaSkinIndex])
            grandpaActor.getSpineObject().getSkeleton().setToSetupPose()
        }
    }

    private var grandmaSkinIndex: Int = 0
    /**
     * Three skins, the first depending on the region.
     */
    private val grandmaSkins: List<String> by lazy { createGrandmaSkins(landscape) }

    private fun createGrandmaSkins(landscape: VillageLandscape): List<String> {
        return if (landscape.getInfo().getRegion() == VillageInfo.Region.WEST) {
            listOf("american", "swim", "winter")
        } else {
            listOf("russian", "swim", "winter")
        }
    }

    val grandmaSkinListener = object : EventListener<PointerEvent> {
        override fun onEvent(value: PointerEvent) {
            if (!isAttached) return
            grandmaSkinIndex += 1
            // The first tap gives index 1, "swim"; the third wraps to 0.
            grandmaSkinIndex = grandmaSkinIndex % grandmaSkins.size
            grandmaActor.getSpineObject().getSkeleton().setSkin(grandmaSkins[grandmaSkinIndex])
            grandmaActor.getSpineObject().getSkeleton().setToSetupPose()
        }
    }

    private fun playGrandpaMona() {
        grandpaActor.joinMona(1, 2)
    }

    private fun playPattyCake() {
        runScript("patty_cake")
    }

    private fun createSpineLoader(): SpineLoader {
        return SpineLoaderFactory.create(getRenderer())
    }

    /**
     * The flock goes first, then the container's children, then each actor, but only if it is not
     * yet disposed. The cat and grandma are also checked for initialization.
     */
    private fun disposeActors() {
        chickenFlock.dispose()

        getContainer().disposeChildren()
        if (!dogActor.isDisposed()) {
            dogActor.dispose()
        }

        if (this::catActor.isInitialized && !catActor.isDisposed()) {
            catActor.dispose()
        }

        if (!horseActor.isDisposed()) {
            horseActor.dispose()
        }

        if (!cowActor.isDisposed()) {
            cowActor.dispose()
        }

        if (!pigActor.isDisposed()) {
            pigActor.dispose()
        }

        if (!tractorActor.isDisposed()) {
            tractorActor.dispose()
        }

        if (this::grandmaActor.isInitialized && !grandmaActor.isDisposed()) {
            grandmaActor.dispose()
        }

        if (!grandpaActor.isDisposed()) {
            grandpaActor.dispose()
        }
    }

    /**
     * Skips null objects and ones that are already disposed.
     */
    private fun disposeSpine(object_: SpineObject?) {
        if (object_ != null) {
            if (!object_.isDisposed()) {
                object_.dispose()
            }
        }
    }

    /**
     * Carries the rain entry and the scenes' posts. It is subscribed on each attach and cancelled
     * and disposed on detach.
     */
    val effectScheduler = EventBus()
    val ambientController = AmbientController(this)
    lateinit var sceneEffects: SceneEffects
        private set
    /**
     * Built with this part during construction.
     */
    val actorFactory = ActorFactory(this)

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        // Assumes a non-null DeltaEvent carrying a LandscapeContextDelta; the casts throw
        // otherwise.
        val delta = (e as DeltaEvent).delta as LandscapeContextDelta
        // The chickens update only on a full change or a light change.
        if (delta.all || delta.light) {
            chickenFlock.update()
        }
    }

    // Wind strength drives the tree sway and the storm particles
    private fun onSkyChange(e: DeltaEvent?) {
        // The sign picks the sway direction, and the magnitude feeds the strength below.
        val windSign = Math.signum(getLandscape().getContext().getWindSpeed())
        val windSpeed = (Math.abs(getLandscape().getContext().getWindSpeed()))
        // The strength grows with the square of the wind. Speed 15 gives 0.6125 * 225 / 137.8125 =
        // 1.0, speed 10 gives about 0.444, and speed 5 about 0.111; anything above 15 is clamped
        // to 1.
        val strength = MathUtil.clamp(0.6125f * (windSpeed * windSpeed) / 137.8125f, 0.0f, 1.0f)
        // Without the tree, its state or a track 1, the method stops before touching the overlay.
        if (treeObject == null) return
        val state = treeObject?.getState() ?: return
        val track = state.getCurrent(1) ?: return
        // The alpha sign is opposite the wind sign. Example: speed -15 gives an alpha of 1.0.
        track.setAlpha(-windSign * strength)
        val treeAdd = getContainer().getChildByName("tree_add_spn") as? SpineActor ?: return
        if (treeAddObject == null) return
        val treeAddState = treeAddObject?.getState() ?: return
        // A positive wind faces direction 1; calm or negative wind faces direction 2.
        treeAdd.setDirection(if (windSign > 0) 1 else 2)
        var currentTrack = treeAddState.getCurrent(0)
        val season = getLandscape().getContext().info.season.getValue()
        // Below 0.2 there is no storm animation. From 0.2 up to 0.333 the first level plays, up to
        // 0.666 the second, and above that the third; speed 10 (0.444) picks the second.
        val animation = if (season == "winter") {
            if (strength < 0.2f) ""
            else if (strength < 0.333f) "winter_storm_snow"
            else if (strength < 0.666f) "winter_storm_snow2"
            else "winter_storm_snow3"
        } else {
            if (strength < 0.2f) ""
            else if (strength < 0.333f) "autumn_storm_leaf"
            else if (strength < 0.666f) "autumn_storm_leaf2"
            else "autumn_storm_leaf3"
        }

        // When calm, the current track stops looping so it ends after its pass. Clearing the name
        // lets the animation restart if the wind comes back.
        if (animation == "") {
            currentTrack?.setLoop(false)
            currentStormAnimation = ""
        } else if (currentStormAnimation != animation) {
            currentStormAnimation = animation
            currentTrack = treeAddState.setAnimation(0, animation, true)
        }
        // Applied to the track that is current now, whether it was just set or kept, with the
        // speed rising as the strength grows.
        currentTrack?.setTimeScale(1.2f * MathUtil.normalize(strength, 0.2f, 1.0f) + 0.35f)
    }

    private fun onWeatherChange(e: Any?) {
        // While it rains, a single "rain" entry is added with 8000 as its second argument. Once
        // the rain stops, the entry is removed.
        if (getLandscapeView().getModel().getWeather().current.precipitation.isRain()) {
            if (!effectScheduler.contains("rain")) {
                effectScheduler.add(EventBus.Entry("rain", null), 8000)
            }
        } else {
            effectScheduler.remove("rain")
        }
    }

    /**
     * Winter gives a blue tint with lower alpha; other seasons give black with about twice the
     * alpha.
     */
    val villageLandscapeWinter: RgbaColor
        get() = if (getLandscapeView().getModel().getSeason().getValue() == "winter") RgbaColor(0.0f, 0.0f, 0.5019608f, 0.13725491f) else RgbaColor(0.0f, 0.0f, 0.0f, 0.27450982f)

    // The snowman stays for a week after it was built
    private fun isSnowmanRecent(): Boolean {
        // Example: a snowman built 3 days ago gives 259200000 ≤ 604800000, so true. After 8 days
        // the result is false.
        val weekMs = 604800000L
        return (getLandscapeView().getModel().time.getValue() - getLandscape().getOptions().getTimestamp("snowman_build_timestamp")) <= weekMs
    }

    /** The cat's milk bowl. */
    val milkState = MilkState()
    /**
     * Wraps the milk bowl; villageState returns this object.
     */
    private val catState = VillageState(milkState)

    /** The animals' level areas, their queue onto a trail and the spots they hold. */
    val trailManager = TrailManager(levelMap)

    /** What the cat's spots ask of the village. */
    fun villageState(): VillageState = catState

    val cat: Cat
        get() = catActor

    fun cat(): Cat = catActor

    /** The bus on which the village's scenes post while they run. */
    fun scenes(): EventBus = effectScheduler


    /** The figures at the house's door in grandpa's door scenes (the pig that comes out); hidden until shown. */
    private val petView: Actor by lazy {
        // Built on the first createPetView call, hidden and added to the container; later calls
        // return the same actor.
        Actor(getLandscapeView()).apply {
            name = "pet_view"
            isVisible = false
            initSkeleton("grandpa")
            setSkeletonFiles(arrayOf("door_scene.skel"))
            getContainer().addChild(this)
        }
    }

    /** The door scenes' view; there is one, made on first use. */
    fun createPetView(): Actor = petView

    /** The house's door, under the name grandpa's scenes use. */
    fun petSpine(): DoorController = doorController

    /** Grandpa's skins in the village's region; the everyday one is "american" in the west, "normal" elsewhere. */
    fun skinSet(): SkinSet = SkinSet(if ("american" in grandpaSkins) "american" else "normal")

    /** The sled the pig pulls grandpa on; the sledding scene shows it. */
    val sledActor: Actor by lazy {
        // Built on first access; unlike petView, it is not added to the container here.
        Actor(getLandscapeView()).apply {
            name = "sled"
            initSkeleton("grandpa")
            setSkeletonFiles(arrayOf("sled.skel"))
        }
    }

    /** The container the actors are shown in, under the names the scenes use. */
    val actorsContainer: DisplayObjectContainer
        get() = getContainer()

    /**
     * actorsContainer, content, root and rootNode all return the same container.
     */
    val content: DisplayObjectContainer
        get() = getContainer()

    val root: DisplayObjectContainer
        get() = getContainer()

    /** Whether the village is attached, with its actors made. */
    val isReady: Boolean
        get() = isAttached

    /**
     * pathSet, pathNetwork, getPathIndex and path all read the cache controller's set anew on each
     * access.
     */
    val pathNetwork: PathSet
        get() = pathSet

    fun getPathIndex(): PathSet = pathSet

    /** The road's nodes, from left to right: the chickens peck along it. */
    fun getPathIds(): List<Int> = chickenSpots

    val cache: CacheController
        get() = cacheController

    fun bench(): BenchController = benchController

    /** The rooster, which keeps close to the bench. */
    fun chickenActor(): Actor = chickenFlock.chickenActor()

    fun chickenYard(): ChickenFlock = chickenFlock


    /** Grandpa, as the scenes that look at him name him. */
    val grandpa: GrandpaCharacter
        get() = grandpaActor

    /** The house's door, as grandma's scenes name it. */
    val homeView: DoorController
        get() = doorController

    /** Where the characters sit on the bench. */
    val placement: BenchController
        get() = benchController

    /** Grandma's skin, the one the taps on her chose last. */
    class SkinConfig(val skinName: String)

    /**
     * A new SkinConfig is built on each read. Before any tap the index is 0, so it gives
     * "american" in the west and "russian" elsewhere.
     */
    val skinConfig: SkinConfig
        get() = SkinConfig(grandmaSkins[grandmaSkinIndex])

    /** The same as pathSet. */
    fun path(): PathSet = pathSet

    /** The cells of the cow's pasture: the grazing spots. */
    fun cellIndices(): List<Int> = grazingSpots


    /** The dog, as grandpa's scenes name it. */
    fun getDog(): DogActor = dogActor

    /** The bench, as grandpa's bench scene names it. */
    val grid: BenchController
        get() = benchController

    /**
     * Mirrors isDisposed, which doDispose checks before releasing anything.
     */
    val disposed: Boolean
        get() = isDisposed

    /** Whether the village is attached; the same as isReady. */
    val isLoaded: Boolean
        get() = isAttached

    fun rootNode(): DisplayObjectContainer = getContainer()

    /**
     * One SoundManager per part, created with it.
     */
    private val soundManager = SoundManager()

    fun getSoundManager(): SoundManager = soundManager

    /** The house's door; the same as animator. */
    fun getHomeAnimator(): DoorController = doorController


    /** The chickens; the same as chickenFlock. */
    val chickens: ChickenFlock
        get() = chickenFlock

    /** The house's door; the same as doorController. */
    val doorAnimator: DoorController
        get() = doorController

    /** The kind of script that takes part in the artist's scene: the grandma on the bench poses for him. */
    fun partnerKind(): Class<out ScriptBase> = GrandmaBenchScene::class.java


    /**
     * Like animator, homeView, doorAnimator and the other door accessors, this returns
     * doorController, which exists only after attach.
     */
    fun getDoor(): DoorController = doorController

    /** The farm's birds, to count by kind. */
    fun getAnimals(): ChickenFlock = chickenFlock
}
