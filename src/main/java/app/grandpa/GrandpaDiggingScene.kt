/*
 * Runs a scene in which grandpa walks out along one of two paths (36 or 20) and digs, then goes
 * home. doStart picks the path, sets digTarget and queues the walk out. Each time the command
 * queue runs dry, onQueueEmpty adds the next batch of dig, turn, sweat, treasure or deep-dig
 * commands, until rain or more than 180 of elapsed time sends him home. The inner SceneAction
 * classes are those commands: they play spine animations on track 0 and finish through
 * CompleteAction or runAnimation. They share targetPoint, digTarget, raining and the prop flags
 * through companion helpers, and the separately loaded hole actor fades out after a deep dig.
 */
package app.grandpa

import app.character.TurnableCharacter
import action.CompleteAction
import action.IdleAction
import action.MoveAction
import action.PauseAction
import action.ResetAction
import action.RunAnimAction
import action.SceneAction
import action.StopAction
import action.WaitCmd
import events.EventBus
import behavior.Mood
import geom.Vec2
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import stage.Actor
import util.DirectionUtils
import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Also an event listener: doStart registers it for "rain", and doFinish removes it again.
 */
class GrandpaDiggingScene(actor: Actor, mood: Mood, index: Int = 0) : OutdoorHomeScene("grandpa_digging", actor, index), EventBus.EventListener {
    /**
     * Set only by onRain; both onQueueEmpty and DigTask.update read it to end digging early.
     */
    private var raining = false

    /**
     * Once true, onUpdate lowers the hole skeleton's alpha every frame.
     */
    private var fadingOut = false
    /**
     * The path id chosen in doStart (36 or 20), used later as the MoveAction path for the walk
     * home.
     */
    private var digMode = 0
    private var digActor: Actor? = null
    /**
     * This and the next two flags let the apply*Visible methods skip a repeated show or hide.
     */
    private var shovelShown = false
    private var altShovelShown = false
    private var chestShown = false
    private val mood = mood
    /**
     * Read by index throughout, e.g. 0 dig loop, 1 dig_start2, 3 dig_finish2, 5 dig_sweat, 6
     * dig_hole, 16 forgot_something, so reordering changes which animation every ActionTask(n)
     * plays.
     */
    private val animations = arrayOf("diging/dig", "diging/dig_start2", "diging/dig_treasure", "diging/dig_finish2", "diging/rotation", "diging/dig_sweat", "diging/dig_hole", "diging/throw_out_oil", "diging/throw_out_shovel", "diging/throw_out_treasure", "diging/climb_out", "diging/climb_out_shovel", "diging/climb_out_treasure", "diging/hole_shovel", "diging/hole_treasure", "mini_scene/scratch_head", "mini_scene/forgot_something")
    /**
     * Animations of the hole actor: [0] at deep-dig start, [2] at load and in onDigHole.
     */
    private val extraAnimations = arrayOf("dig_hole", "idle", "oil_jet")
    private val inverseScale = 1f / speedScale

    /**
     * Fixed for the whole scene: 0 digs line after line, 1 does a single deep dig and goes home.
     */
    private val digVariant = seededRandom.nextInt(2)

    /**
     * Set in doStart and again at each DigTask start; DigTask measures its distance from this
     * point's x.
     */
    private var digTarget = Vec2(0f, 0f)
    /**
     * Line start written by BeginLineTask, read by onQueueEmpty.
     */
    private var targetPoint = Vec2(0f, 0f)

    override fun onStarted() {
        super.onStarted()

        this.addChildActor("chest", "animation", 1f)
        this.addChildActor("shovel", "animation", 1f)
        // The hole actor is created with the actor's scale, above the other props by z-index, and
        // kept in digActor for the deep dig and fade.
        val holeActor = this.addChildActor("diging_add", extraAnimations[2], actor.scale)
        holeActor.setZIndex(1)
        this.digActor = holeActor
    }

    fun onRain(m: EventBus.EventMessage) {
        if (m.name == "rain") {
            raining = true
            // He runs from the next command on; queued last, after the closing reset, it would
            // keep the scene going once he is home.
            commands.add(0, RunAnimAction("run"))
        }
    }

    /**
     * The speed comes from track 0's own time rather than from progress: a trackTime of 1.4 in a
     * 2.0 loop gives 0.7, which is inside the window, so the speed is half; at 0.5 it is 0.
     * checkNotNull throws if track 0 is empty.
     */
    override fun getMoveSpeed(animName: String, progress: Float): Float {
        val playItem = checkNotNull(spineObject.state.getCurrent(0))
        val currentProgress = playItem.trackTime / playItem.trackDuration % 1f
        if (animName != animations[0]) return super.getMoveSpeed(animName, progress)
        // Only while the dig loop is between about 67% and 82% of its cycle does the character
        // move, at half the motion speed; elsewhere the speed is 0.
        return if (currentProgress in 0.67391306f..0.8152174f) (getMotionSettings().getSpeed()) * 0.5f else 0.0f
    }

    /**
     * Leaving hole_shovel, or entering dig_start2, dig_finish2, throw_out_shovel or
     * throw_out_treasure, cuts over with no crossfade.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (cur == animations[13]) {
            return 0.0f
        }
        if (listOf(animations[1], animations[3], animations[8], animations[9]).contains(next)) {
            return 0.0f
        }
        return super.getMixDuration(cur, next)
    }

    /**
     * Disposes the hole actor, drops both props and unregisters the rain listener before the base
     * class finishes.
     */
    override fun doFinish() {
        digActor?.dispose()
        this.removeItem("chest")
        this.removeItem("shovel")
        scriptQueue.remove(this)
        super.doFinish()
    }

    override fun onQueueEmpty() {
        // True when track 0 is already playing the dig loop, i.e. the start animation has been
        // queued before.
        val isDigging = this.rotationTrackNames()[0] == animations[0]

        // Rain or timeout: climb out and go home
        if (raining || elapsedTime > 180.0f) {
            // dig_finish2, then spade shown, the walk back along the digMode path, and the closing
            // home-in and reset.
            addCmd(ActionTask(3))
            addCmd(ShowSpadeTask(true))
            addCmd(MoveAction(digMode, MoveAction.MoveMode.MOVE))
            addCmd(PauseAction(2))
            addCmd(StopAction())
            addCmd(HomeInState())
            addCmd(ResetAction())
            return
        }

        when (digVariant) {
            // Variant 0 first plays dig_start2, marks the line start and digs 10 units; later
            // calls continue below.
            0 -> when {
                //Normal Digging start animation
                !isDigging -> {
                    addCmd(ShowSpadeTask(false))
                    addCmd(ActionTask(1))
                    addCmd(BeginLineTask())
                    addCmd(DigTask(10))
                }

                //The chance of hit treasure
                seededRandom.nextInt(5) == 0 -> {
                    // A treasure ends the scene: chest animation, then the same walk home as on
                    // rain.
                    addCmd(TreasureTask())
                    addCmd(MoveAction(digMode, MoveAction.MoveMode.MOVE))
                    addCmd(PauseAction(2))
                    addCmd(StopAction())
                    addCmd(HomeInState())
                    addCmd(ResetAction())
                }

                // Normal dig continue after starting, with a chance of wiping sweat in between.
                else -> {
                    // Chance of wiping sweat, based on mood.
                    val invertedMoodHappiness = sqrt(1f - mood.getHappiness())
                    val randomValue = seededRandom.nextFloat()
                    val wipesSweat = randomValue < invertedMoodHappiness

                    // Distance from where the current line began
                    val grandpaDirectionalVector = actor.worldX - targetPoint.toArray()[0]

                    // Example: worldX 300 and line start 150 give +150 > 125, so he turns with
                    // TurnState(1) and starts a new line; −150 picks TurnState(2); ±100 keeps
                    // digging.
                    val threshold = 125f
                    when {
                        grandpaDirectionalVector > 0f && abs(grandpaDirectionalVector) > threshold -> {
                            if (wipesSweat) addCmd(ActionTask(5))
                            addCmd(TurnState(1))
                            addCmd(BeginLineTask())
                            addCmd(DigTask(10))
                        }

                        grandpaDirectionalVector < 0f && abs(grandpaDirectionalVector) > threshold -> {
                            if (wipesSweat) addCmd(ActionTask(5))
                            addCmd(TurnState(2))
                            addCmd(BeginLineTask())
                            addCmd(DigTask(10))
                        }

                        //Close to the line start
                        wipesSweat -> {
                            // 75 plus 65 keeps the total near the 140 of the no-sweat branch, with
                            // the wipe in between.
                            addCmd(DigTask(75))
                            addCmd(ActionTask(5))
                            addCmd(DigTask(65))
                        }

                        else -> {
                            addCmd(DigTask(140))
                        }
                    }
                }
            }

            // Variant 1 queues everything at once, so onQueueEmpty is not needed again before the
            // final reset.
            1 -> {
                addCmd(ShowSpadeTask(false))
                addCmd(ActionTask(1))
                addCmd(BeginLineTask())
                addCmd(DigTask(10))
                // 0 to 3, mapped by DigDeepTask.start to finish, oil, treasure or shovel endings.
                val kind = seededRandom.nextInt(4)
                addCmd(DigDeepTask(kind))
                addCmd(MoveAction(digMode, MoveAction.MoveMode.MOVE))
                addCmd(PauseAction(2))
                addCmd(StopAction())
                addCmd(HomeInState())
                addCmd(ResetAction())
            }
        }
    }

    override fun doStart() {
        // The path is picked with Random.Default, not seededRandom, so it is not tied to the scene
        // seed.
        val list = listOf(36, 20)
        var relativeOffset = Vec2(0f)

        digMode = list.random(Random.Default)
        if (digMode == 20) {
            // Path 20 stops short of its end: offset = 0.99 × (p20 + p3). With p20 = (100, 0) and
            // p3 = (50, 0), the offset is (148.5, 0) and digTarget is (−48.5, 0).
            relativeOffset = (pathSet.get(digMode).build().plus(pathSet.get(3).build())).scale(0.99f)
            digTarget = pathSet.get(digMode).build().minus(relativeOffset)
        } else {
            digTarget = pathSet.get(digMode).build()
        }

        // With mask 1 he is placed straight at the dig target, facing direction 2 on path 20, with
        // nothing queued.
        if (hasMask(1)) {
            moveActorToPos(digTarget)
            if (digMode == 20) {
                direction = 2
            }
        } else {
            // One start in five first queues the short forgot-something trip before the real walk
            // out.
            if (seededRandom.nextInt(5) == 0) {
                queueIntro(digMode)
            }
            addCmd(ShowSpadeTask(true))
            addHomeIn()
            if (mood.isEnabled() && !isHandActive()) {
                addCmd(StretchAction())
            }
            if (digMode == 20) {
                addCmd(PauseAction(3))
                // On path 20 the walk uses MOVE_OFFSET with the offset computed above; path 36
                // only pauses with its own id.
                val moveAction = MoveAction(digMode, MoveAction.MoveMode.MOVE_OFFSET)
                moveAction.setOffset(relativeOffset)
                addCmd(moveAction)
            } else {
                addCmd(PauseAction(digMode))
            }
            addCmd(IdleAction())
        }
        super.doStart()
        // Registered after super.doStart(); onEvent casts every event to EventMessage and onRain
        // reacts only to "rain".
        scriptQueue.add("rain", this)
    }

    /**
     * Fade step: with deltaTime 16, t is 0.016 and alpha drops by 0.016 / 9 ≈ 0.0018, so a full
     * fade from 1 takes 9 of those seconds.
     */
    override fun onUpdate(deltaTime: Long) {
        super.onUpdate(deltaTime)

        val spine = this.findSpineObject()
        if (this.fadingOut && spine != null) {
            val t: Float = deltaTime / 1000f
            spine.alpha -= t / FADEOUT_DURATION
        }
    }

    override fun onEvent(event: Any) {
        this.onRain(event as EventBus.EventMessage)
    }

    /**
     * In-place turns use diging/rotation for the dig loop and sweat, and rotation/0 for the
     * scene's other animations. A turn while walking on any of them returns null.
     */
    override fun rotationAnimFor(walkAnim: String, inPlace: Boolean): String? {
        return if (walkAnim == animations[0] || walkAnim == animations[5]) {
            if (inPlace) animations[4] else null
        } else if (animations.contains(walkAnim)) {
            if (inPlace) "rotation/0" else null
        } else {
            super.rotationAnimFor(walkAnim, inPlace)
        }
    }

    /**
     * dig_hole and throw_out_oil get 1 / speedScale directly; every other name in animations gets
     * the same value through inverseScale, and other names go to the base class.
     */
    override fun getTimeScale(trackIndex: Int, animation: String): Float {
        return when (animation) {
            animations[6] -> 1 / speedScale
            animations[7] -> 1 / speedScale
            else -> if (animations.contains(animation)) inverseScale else super.getTimeScale(trackIndex, animation)
        }
    }

    /**
     * A detour before the main sequence: out of home, pause or walk, forgot_something, back home,
     * reset, then a 1000 wait before the commands doStart queues next.
     */
    private fun queueIntro(mode: Int) {
        addCmd(HomeOutState())
        if (mood.isEnabled() && !isHandActive()) {
            addCmd(StretchAction())
        }
        if (mode == 20) {
            addCmd(PauseAction(3))
        } else {
            addCmd(PauseAction(34))
        }
        addCmd(IdleAction())
        addCmd(ActionTask(16))
        addCmd(PauseAction(2))
        addCmd(StopAction())
        addCmd(HomeInState())
        addCmd(ResetAction())
        addCmd(WaitCmd(1000))
    }

    companion object {
        /**
         * Seconds of fade, matched against deltaTime / 1000 in onUpdate.
         */
        private val FADEOUT_DURATION = 9f

        /**
         * These companion helpers give the inner tasks and callbacks write access to the scene's
         * private state.
         */
        private fun listenTrack(d0: GrandpaDiggingScene, c: SpineTrackEntry?) {
            return d0.attachListener(c)
        }

        private fun setAltShovelVisible(d0: GrandpaDiggingScene, value: Boolean) {
            return d0.applyAltShovelVisible(value)
        }

        private fun setShovelVisible(d0: GrandpaDiggingScene, value: Boolean) {
            return d0.applyShovelVisible(value)
        }

        private fun setDigTarget(d0: GrandpaDiggingScene, value: Vec2) {
            d0.digTarget = value
        }

        private fun setTargetPoint(d0: GrandpaDiggingScene, value: Vec2) {
            d0.targetPoint = value
        }

        private fun setChestVisible(d0: GrandpaDiggingScene, value: Boolean) {
            return d0.applyChestVisible(value)
        }

        private fun setFadingOut(d0: GrandpaDiggingScene, value: Boolean) {
            d0.fadingOut = value
        }

        private fun onSpineEvent(d0: GrandpaDiggingScene, eAnimationState: SpineAnimationState, type: Int, entry: SpineTrackEntry, event: String) {
            // Only animation events named "snd_..." play sounds: "snd_dig" plays "dig.ogg".
            if (type == SpineAnimationState.EVENT && event.startsWith("snd_")) {
                d0.playSound(event.substring(4) + ".ogg")
            }
        }

        private fun getDigActor(instance: GrandpaDiggingScene): Actor? = instance.digActor

        private fun getDigSpineObject(instance: GrandpaDiggingScene): SpineObject? = instance.findSpineObject()

        private fun getAnimations(instance: GrandpaDiggingScene): Array<String> = instance.animations

        private fun getExtraAnimations(instance: GrandpaDiggingScene): Array<String> = instance.extraAnimations

        private fun isRaining(instance: GrandpaDiggingScene): Boolean = instance.raining

        /**
         * Starts the hole fade for every kind; kind 2 also puts the chest in hand, and kind 3
         * shows both spade attachments.
         */
        private fun onDigDeepComplete(d0: GrandpaDiggingScene, c: DigDeepTask) {
            setFadingOut(d0, true)
            when (c.kind) {
                0 -> Unit
                1 -> Unit
                2 -> setChestVisible(d0, true)
                3 -> {
                    setShovelVisible(d0, true)
                    setAltShovelVisible(d0, true)
                }
            }
        }

        /**
         * Kind 0 ending: climb_out, and the spade leaves the hand.
         */
        private fun onDigFinish(d0: GrandpaDiggingScene) {
            d0.playAnimationDefault(0, getAnimations(d0)[10], false)
            setShovelVisible(d0, false)
        }

        /**
         * Kind 1 ending: throw_out_oil and scratch_head on track 0, while the hole actor switches
         * to oil_jet.
         */
        private fun onDigHole(d0: GrandpaDiggingScene) {
            d0.playAnimationDefault(0, getAnimations(d0)[7], false)
            d0.playAnimationDefault(0, getAnimations(d0)[15], false, true)
            getDigSpineObject(d0)?.setAnimation(0, getExtraAnimations(d0)[2], false)
            setShovelVisible(d0, false)
        }

        /**
         * Kind 2 ending: throw_out_treasure with sound events, followed by climb_out_treasure and
         * hole_treasure.
         */
        private fun onDigLoot(d0: GrandpaDiggingScene) {
            listenTrack(d0, d0.playAnimationDefault(0, getAnimations(d0)[9], false))
            d0.playAnimationDefault(0, getAnimations(d0)[12], false, true)
            d0.playAnimationDefault(0, getAnimations(d0)[14], false, true)
            setShovelVisible(d0, false)
        }

        /**
         * Kind 3 ending: throw_out_shovel, climb_out_shovel and hole_shovel; the first and last
         * carry sound listeners.
         */
        private fun onDigClimbOut(d0: GrandpaDiggingScene) {
            listenTrack(d0, d0.playAnimationDefault(0, getAnimations(d0)[8], false))
            d0.playAnimationDefault(0, getAnimations(d0)[11], false, true)
            listenTrack(d0, d0.playAnimationDefault(0, getAnimations(d0)[13], false, true))
        }
    }

    init {
        // Runs at construction, before onStarted.
        this.setCustomFlag(true)
    }

    /**
     * Null until onStarted has created the hole actor.
     */
    private fun findSpineObject(): SpineObject? {
        val dig = this.digActor ?: return null
        return dig.spineObject
    }

    /** The figure whose speed the dig loop moves with. */
    private fun getMotionSettings(): Actor = actorView

    /** The names of the animations playing on each track. */
    private fun rotationTrackNames(): Array<String> = getTrackNames()

    /** The spade stays in its hand when grandpa turns round. */
    private fun setCustomFlag(value: Boolean) = setSwapLocked(value)

    /** Finishes the running command once the track has played, after calling onDone. */
    private fun runAnimation(trackIndex: Int, dt: Float, onDone: (() -> Unit)? = null) = updateTrack(trackIndex, dt, onDone)

    /** How fast the animation on track 0 moves grandpa at the point it has reached. */
    private fun getCurrentAnimAngle(): Float {
        // Returns 0 when track 0 is empty; a zero duration gives progress 0 instead of dividing by
        // zero.
        val entry = tracks[0] ?: return 0f
        val progress = if (entry.trackDuration > 0f) entry.trackTime / entry.trackDuration % 1f else 0f
        return getMoveSpeed(getTrackNames()[0], progress)
    }

    /** Loads a prop skeleton of the scene that plays the animation given. */
    private fun addChildActor(name: String, animation: String, scale: Float): Actor = loadSkeleton(name, animation, scale) {}

    private fun attachListener(c: SpineTrackEntry?) {
        if (c == null) return
        // Without this listener a track plays no "snd_" sounds, which is why only some
        // playAnimationDefault results are passed here.
        c.setListener { eAnimationState, type, entry, event -> onSpineEvent(this, eAnimationState, type, entry, event) }
    }

    /**
     * Same shovel item and offset as applyShovelVisible but with first argument 1; hiding either
     * one removes the single "shovel" item.
     */
    private fun applyAltShovelVisible(value: Boolean) {
        if (value == this.altShovelShown) return
        this.altShovelShown = value
        if (value) {
            this.attachItemToHand(1, 0, "shovel", null, 0f, 1f, Vec2(-65f, 55f).rotate(-130f), Vec2(0f), 0f, 130f)
        } else {
            this.removeItem("shovel")
        }
    }

    private fun applyShovelVisible(value: Boolean) {
        if (value == this.shovelShown) return
        this.shovelShown = value
        if (value) {
            this.attachItemToHand(0, 0, "shovel", null, 0f, 1f, Vec2(-65f, 55f).rotate(-130f), Vec2(0f), 0f, 130f)
        } else {
            this.removeItem("shovel")
        }
    }

    private fun applyChestVisible(value: Boolean) {
        if (value == this.chestShown) return
        this.chestShown = value
        if (value) {
            // The chest attaches with the second argument 2 and a fixed (0, 10) offset.
            this.attachItemToHand(0, 2, "chest", null, 0f, 1f, Vec2(0f, 10f))
        } else {
            this.removeItem("chest")
        }
    }

    /**
     * Completes on its first start, so the queue moves on at once.
     */
    inner class ShowSpadeTask(private val visible: Boolean) : SceneAction() {
        override fun getName(): String
            = "showSpade(" + this.visible + ")"

        override fun start() {
            setShovelVisible(this@GrandpaDiggingScene, visible)
            setCurrentState(CompleteAction())
        }
    }

    /**
     * Plays animations[index] once on track 0 and ends when runAnimation sees the track done.
     */
    inner class ActionTask(c1: Int) : SceneAction() {
        private val index: Int
        private val name: String

        init {
            index = c1
            name = "action($index)"
        }

        override fun getName(): String = name

        override fun start() {
            this@GrandpaDiggingScene.playAnimationDefault(0, getAnimations(this@GrandpaDiggingScene)[index], false)
        }

        override fun update(deltaTime: Float) {
            runAnimation(0, deltaTime)
        }
    }

    inner class BeginLineTask : SceneAction() {
        override fun getName(): String
            = "beginLine"

        override fun start() {
            // Records where the current line began; onQueueEmpty measures the 125-unit threshold
            // from here.
            setTargetPoint(this@GrandpaDiggingScene, worldPos)
            setCurrentState(CompleteAction())
        }
    }

    /**
     * distance is the x distance, in world units, from the dig start at which the loop stops.
     */
    inner class DigTask(private val distance: Int) : SceneAction() {
        override fun getName(): String
            = "digs(" + this.distance + ")"

        override fun start() {
            setDigTarget(this@GrandpaDiggingScene, worldPos)
            val digging = playAnimationDefault(0, animations[0], true)
            listenTrack(this@GrandpaDiggingScene, digging)
        }

        override fun update(deltaTime: Float) {
            // The force follows the dig loop's speed and the facing sign. It uses approachRadius
            // while the loop is moving, and 6 during the still part.
            val sign = DirectionUtils.toSign(direction)
            val currentAnimAngle = this@GrandpaDiggingScene.getCurrentAnimAngle()
            val forcePercentage = when {
                currentAnimAngle > 0f -> approachRadius
                else -> 6f
            }
            applyForce(Vec2(currentAnimAngle * sign, 0f), forcePercentage, deltaTime)
            // Example: start x 100, now 112, distance 10: 12 ≥ 10 ends the task.
            val absolute = abs(actor.worldX - digTarget.toArray()[0])
            val isPathComplete = absolute >= distance
            // Stops early on rain or after 180 of elapsed time so onQueueEmpty can plan the
            // climb out.
            if (isRaining(this@GrandpaDiggingScene) || this@GrandpaDiggingScene.elapsedTime > 180.0f || isPathComplete) {
                setCurrentState(CompleteAction())
            }
        }
    }

    inner class DigDeepTask(c1: Int) : SceneAction() {
        val kind: Int
        private val name: String

        init {
            kind = c1
            name = "digDeep"
        }

        override fun getName(): String = name

        /**
         * Every frame the hole actor is kept visible at grandpa's x and z, 4 above his y. When
         * track 0 ends, onDigDeepComplete runs.
         */
        override fun update(deltaTime: Float) {
            val digActor = getDigActor(this@GrandpaDiggingScene)
            if (digActor != null) {
                digActor.isVisible = true
            }
            getDigActor(this@GrandpaDiggingScene)?.setWorldX(actor.worldX)
            getDigActor(this@GrandpaDiggingScene)?.setWorldY(actor.worldY + 4f)
            getDigActor(this@GrandpaDiggingScene)?.setWorldZ(actor.worldZ)
            runAnimation(0, deltaTime) { onDigDeepComplete(this@GrandpaDiggingScene, this) }
        }

        override fun start() {
            // dig_hole plays on grandpa while the hole actor, facing the same way with no mix,
            // plays dig_hole; the kind picks what runs when grandpa's track completes.
            val roll = this@GrandpaDiggingScene.playAnimationDefault(0, getAnimations(this@GrandpaDiggingScene)[6], false)
            listenTrack(this@GrandpaDiggingScene, roll)
            getDigActor(this@GrandpaDiggingScene)?.setDirection(actor.direction)
            getDigSpineObject(this@GrandpaDiggingScene)?.setDefaultMix(0f)
            getDigSpineObject(this@GrandpaDiggingScene)?.setAnimation(0, getExtraAnimations(this@GrandpaDiggingScene)[0], false)
            when (kind) {
                0 -> roll?.runOnComplete { onDigFinish(this@GrandpaDiggingScene) }
                1 -> roll?.runOnComplete { onDigHole(this@GrandpaDiggingScene) }
                2 -> roll?.runOnComplete { onDigLoot(this@GrandpaDiggingScene) }
                3 -> roll?.runOnComplete { onDigClimbOut(this@GrandpaDiggingScene) }
            }
        }
    }

    inner class TreasureTask : SceneAction() {
        override fun getName(): String
            = "treasure"

        override fun update(deltaTime: Float) {
            // The chest appears in hand only once dig_treasure has finished.
            runAnimation(0, deltaTime) { setChestVisible(this@GrandpaDiggingScene, true) }
        }

        override fun start() {
            this@GrandpaDiggingScene.playAnimationDefault(0, getAnimations(this@GrandpaDiggingScene)[2], false)
        }
    }
}
