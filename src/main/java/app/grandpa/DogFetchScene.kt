/*
 * Runs a fetch game between the actor and the village dog: throwing a stick into the dog's mouth,
 * throwing it over, feeding a sausage and petting the dog's head. onStarted loads the stick and
 * sausage skeletons and posts the start event, either at once or when the dog reports ready;
 * doStart queues the approach. Each time the command queue empties, onQueueEmpty picks the next
 * action from the distance to the dog, a random draw and throwsLeft, and posts a matching event on
 * scriptQueue. The actions share throwProgress, stickInAir and the two prop actors, and doFinish
 * posts the finish event and disposes both props.
 */
package app.grandpa

import action.CompleteAction
import actions.LockAction
import action.PauseAction
import action.ResetAction
import action.SceneAction
import action.StopAction
import stage.Actor
import app.character.TurnableCharacter
import app.dog.DogActor
import app.dog.DogScript
import color.colorTransform
import events.EventBus
import math.MathUtil
import geom.Vec2
import behavior.Mood
import rs.lib.mp.spine.SpineAnimationState
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.random.nextInt

class DogFetchScene(actor: Actor, private val mood: Mood, priority: Int): OutdoorHomeScene("grandpa_dog_play", actor, priority) {
    /**
     * When true, both throw actions complete on their first start or update call, and onQueueEmpty
     * appends the petting, end-game and go-home sequence.
     */
    var fetchActive = false

    private val dog: DogActor get() = village.dogActor

    /**
     * The negated comparisons also reject NaN, so a dog with a NaN worldZ or alpha counts as not
     * ready.
     */
    private fun isDogReady(): Boolean {
        val dogScript = findDogScript() ?: return false
        if (dogScript.headState() == 4) return false
        val dogActor = dog
        if (!(dogActor.worldZ <= 350f)) return false
        if (!(dogActor.content.alpha >= 0.9f)) return false
        return true
    }

    /**
     * Null when the dog's script is not a DogScript; callers read null as "not ready" or "not
     * idle".
     */
    private fun findDogScript() = dog.script as? DogScript
    /**
     * Indexed by the actions: 0 is the throw (both throw actions), 1 is petting, 2 is the sausage.
     */
    private val animationNames: Array<String> = arrayOf("dog/throw_stick", "dog/pet_the_dog", "dog/sosiska")
    /**
     * nextInt with an IntRange is inclusive, so the game starts with 3, 4 or 5 throws or sausages
     * before the petting ending.
     */
    private var throwsLeft = seededRandom.nextInt(GRID_STEP)
    private var sausageHighlighted = true
    var stickActor: Actor? = null
        private set
    var sausageActor: Actor? = null
        private set
    /**
     * Fraction of the stick's flight from the hand (0) to its target (1), reset by every throw
     * start.
     */
    private var throwProgress = 0f
    private var stickInAir = false

    inner class PetHeadAction: SceneAction() {
        override fun getName(): String = "petHead"
        override fun start() {
            setHeadMode(TurnableCharacter.HeadMode.RANDOM)
            playAnimationDefault(0, animationNames[1], false, false, false, 1f)
        }

        override fun update(dt: Float) {
            updateAnimation(0, dt)
        }
    }

    /**
     * Starts the throw animation; the stick flies only after the animation's "stick" event, and it
     * homes in on the dog's head while the dog's own track runs.
     */
    open inner class ThrowInMouthAction: SceneAction() {
        override fun getName(): String = "throwInMouth"

        override fun start() {
            // Returns before decrementing throwsLeft, so a throw skipped by fetchActive does not
            // count.
            if (fetchActive) { setCurrentState(CompleteAction(true)); return }
            throwsLeft--
            throwProgress = 0f
            stickInAir = false
            val entry = playAnimationDefault(0, animationNames[0], false, true)
            // The "stick" event of the throw animation releases the stick into the air
            entry?.listener = { _, type, _, eventName ->
                if (type == SpineAnimationState.EVENT && eventName == "stick") {
                    stickInAir = true
                    stickActor?.isVisible = true
                }
            }
            // Throws IllegalStateException if the dog has no DogScript at this point.
            val dogScript = checkNotNull(findDogScript())
            // Clearing first leaves only this throw's handler, which hides the stick and ends its
            // flight on any dispatch from the dog script.
            dogScript.eventDispatcher.removeAll()
            dogScript.eventDispatcher.add {
                stickInAir = false
                stickActor?.isVisible = false
            }
        }

        override fun update(dt: Float) {
            if (fetchActive) { setCurrentState(CompleteAction(true)); return }
            if (stickInAir) {
                val dogScript = checkNotNull(findDogScript())
                val entry = checkNotNull(dogScript.tracks[0])
                // Seconds left on the dog's track 0 until trackTime 1, scaled by its speed:
                // trackTime 0.5 at timeScale 1 gives 0.5 s.
                val timeToCatch = (1f - entry.trackTime) / entry.timeScale
                val start = Vec2(actor.worldX, actor.worldY).add(STICK_HOME)
                val end = Vec2(dogScript.actor.worldX, dogScript.actor.worldY).sub(HEAD_POSITION)
                // Closes a dt/timeToCatch share of the remaining gap each frame, so throwProgress
                // approaches 1 but may never exactly reach it when dt is smaller than timeToCatch.
                throwProgress += (1 - throwProgress) * dt / timeToCatch
                // Linear interpolation between hand and dog head; with throwProgress 0.2 the stick
                // is a fifth of the way along.
                val pos = start.add(end.sub(start).mul(throwProgress))
                val stick = checkNotNull(stickActor)
                stick.worldX = pos.values()[0]
                stick.worldY = pos.values()[1]
                stick.worldZ = actor.worldZ
                stick.scale = SMALL_SCALE.values()[0] + throwProgress * (SMALL_SCALE.values()[1] - SMALL_SCALE.values()[0])
                // Interpolates between the x and y of STICK_THROW_TARGET as start and end angles
                // in degrees; 0.017453292 is pi/180, converting to radians.
                stick.rotation = (STICK_THROW_TARGET.values()[0] + (STICK_THROW_TARGET.values()[1] - STICK_THROW_TARGET.values()[0]) * throwProgress) * 0.017453292f
                if (throwProgress >= 1f) {
                    stickInAir = false
                    stick.isVisible = false
                    scriptQueue.post(EventBus.EventMessage(DOG_FETCH_CATCH, this@DogFetchScene))
                }
            } else {
                // While the stick has not left the hand and the dog is busy, the stick follows the
                // hand and the action waits; once it has flown, or the dog is idle, the action
                // completes.
                if (!(throwProgress > 1e-6f)) {
                    val dogScript = findDogScript()
                    if (dogScript == null || !dogScript.isIdle) {
                        updateStick(dt)
                        return
                    }
                }
                setCurrentState(CompleteAction(true))
            }
        }
    }

    /**
     * Reuses the parent's start, so it also counts down throwsLeft and waits for the "stick"
     * event, but flies over a fixed one-second linear path and posts no catch event.
     */
    inner class ThrowOverAction(private val throwX: Float): ThrowInMouthAction() {
        override fun getName(): String = "throwOver"

        override fun update(dt: Float) {
            if (fetchActive) { setCurrentState(CompleteAction(true)); return }
            if (stickInAir) {
                val start = Vec2(actor.worldX, actor.worldY).add(STICK_HOME)
                // Target x is path node 5 minus (throwX + 40), on the ground (y 0); throwX -120
                // lands 80 units past the node's x.
                val end = pathSet.node(5).point().copy().apply { values()[0] -= throwX + 40f }.apply { values()[1] = 0f }
                // Advances by elapsed time and is clamped, so the flight ends after dt adds up to
                // 1.
                throwProgress += dt
                throwProgress = min(max(throwProgress, 0f), 1f)
                val pos = start.add(end.sub(start).mul(throwProgress))
                val stick = checkNotNull(stickActor)
                stick.worldX = pos.values()[0]
                stick.worldY = pos.values()[1]
                stick.worldZ = actor.worldZ
                stick.scale = SMALL_SCALE.values()[0] + throwProgress * (SMALL_SCALE.values()[1] - SMALL_SCALE.values()[0])
                stick.rotation = (MOUTH_POSITION.values()[0] + (MOUTH_POSITION.values()[1] - MOUTH_POSITION.values()[0]) * throwProgress) * 0.017453292f
                if (throwProgress >= 1f) {
                    stickInAir = false
                    setCurrentState(CompleteAction(true))
                }
            } else {
                updateStick(dt)
            }
        }
    }

    /**
     * Feeds the dog: after the sausage animation's track ends, the sausage appears at the
     * "sosiska" slot and settles before the action ends.
     */
    inner class SausageAction(): SceneAction() {
        override fun getName(): String = "sausage"

        override fun start() {
            throwsLeft--
            setSausageHighlight(true)
            // Zeroes all three velocity components so the actor stands still while feeding.
            velocity.values()[0] = 0f
            velocity.values()[1] = 0f
            velocity.values()[2] = 0f
            playAnimationDefault(0, animationNames[2], false)
        }

        override fun update(dt: Float) {
            // Finishes once the lambda returns true; it returns false until the track is complete
            // and the sausage has settled.
            waitUntil(dt) {
                val entry = tracks[0]
                val sausage = checkNotNull(sausageActor)
                if (entry == null || entry.isComplete) {
                    val mouthPos = actorView.slotPosition("sosiska")
                    if (sausage.isVisible) {
                        // Ease the sausage's scale and height towards its resting values
                        sausage.scale = (sausage.scale - 0.70312494f) * exp(-1f * dt) + 0.70312494f
                        sausage.worldY = mouthPos.values()[1] + SAUSAGE_OFFSET.values()[1] + 6f +
                            (sausage.worldY - (mouthPos.values()[1] + SAUSAGE_OFFSET.values()[1] + 6f)) * exp(-1f * dt)
                        if (abs(sausage.scale - 0.70312494f) < 0.01f) {
                            true
                        } else false
                    } else {
                        // First frame after the track ends: clear the highlight and place the
                        // sausage at the slot plus SAUSAGE_OFFSET, so later frames only ease it.
                        setSausageHighlight(false)
                        sausage.isVisible = true
                        sausage.worldPositionXY = mouthPos.add(SAUSAGE_OFFSET)
                        sausage.worldZ = actor.worldZ
                        false
                    }
                } else false
            }
        }
    }

    override fun onStarted() {
        super.onStarted()
        val dogScript = findDogScript()
        // The ready check fails when the script is missing, so the start event then waits for the
        // dog's onReady callback.
        if (dogScript != null && isDogReady()) {
            scriptQueue.post(EventBus.EventMessage(DOG_FETCH_START, this, mask))
        } else {
            dog.onReady { _ ->
                dog.setState(3)
                scriptQueue.post(EventBus.EventMessage(DOG_FETCH_START, this@DogFetchScene, mask))
            }
        }
        // Both props are loaded at scale 0.78124994 with default mixing off and their single
        // animation looping on track 0.
        stickActor = loadSkeleton("stick", "animation", 0.78124994f) { it.spine.setDefaultMix(0f); it.spine.setAnimation(0, "animation", true) }
        sausageActor = loadSkeleton("sosiska", "animation", 0.78124994f) { it.spine.setDefaultMix(0f); it.spine.setAnimation(0, "animation", true) }
    }

    override fun doFinish() {
        super.doFinish()
        scriptQueue.post(EventBus.EventMessage(DOG_FETCH_FINISH, this))
        stickActor?.dispose(); sausageActor?.dispose()
    }

    override fun onQueueEmpty() {
        val dogScript = findDogScript()
        // The wind-down is queued without returning, so the dog checks below still run on this
        // call.
        if (fetchActive) {
            if (dogScript != null && dog.isSitting()) addCmd(PetHeadAction())
            addCmd(EndGameAction()); addCmd(PauseAction(2))
            addCmd(StopAction()); addCmd(HomeInState()); addCmd(ResetAction())
        }
        // Nothing is queued while the dog is missing or busy.
        if (dogScript == null || !dogScript.isIdle) return
        // Farther than 200 units on x: an even random choice between a throw into the mouth and
        // the sausage.
        if (abs(actor.worldX - dogScript.actor.worldX) > 200f) {
            when (seededRandom.nextInt(2)) {
                0 -> { addCmd(ThrowInMouthAction()); addCmd(LockAction(false)); addCmd(CompleteAction(true))
                    scriptQueue.post(EventBus.EventMessage(DOG_FETCH_JUMP, this)) }
                1 -> { addCmd(SausageAction()); addCmd(LockAction(false)); addCmd(CompleteAction(true))
                    scriptQueue.post(EventBus.EventMessage(DOG_FETCH_SAUSAGE, this)) }
            }
        } else if (throwsLeft > 0) {
            // nextInt(2) yields 0 or 1; 0 only posts an event and queues no command.
            val chance = seededRandom.nextInt(2)
            if (chance == 0) {
                scriptQueue.post(EventBus.EventMessage(DOG_FETCH_GO_TO_INITIAL, this))
            } else if (chance == 1) {
                // The until bound is exclusive, so x falls in -120..119.
                val x = seededRandom.nextInt(-120, 120)
                addCmd(ThrowOverAction(x.toFloat())); addCmd(LockAction(false)); addCmd(CompleteAction(true))
                scriptQueue.post(EventBus.EventMessage(DOG_FETCH_THROWOVER_START, this, x))
            }
        } else {
            scriptQueue.post(EventBus.EventMessage(DOG_FETCH_PET, this))
            addCmd(PetHeadAction()); addCmd(EndGameAction()); addCmd(PauseAction(2))
            addCmd(StopAction()); addCmd(HomeInState()); addCmd(ResetAction())
        }
    }

    override fun doStart() {
        val dogScript = findDogScript()
        // Stops the scene when the dog script exists, mask 2 is not set and the dog fails
        // isDogReady.
        if (dogScript != null && !hasMask(2) && !isDogReady()) { onStop(); return }
        if (hasMask(1)) { moveToNodeOffsetVec(1, Vec2(0f, 30f)); direction = 1 }
        else { setFaceTarget(); if (mood.isCheerful() && !isHandActive()) addCmd(StretchAction()); addCmd(PauseAction(1, Vec2(0f, 30f), true)); addCmd(TurnState(1)) }
        addCmd(CompleteAction(true))
        setHeadMode(TurnableCharacter.HeadMode.TARGET, dog)
        super.doStart()
    }

    /**
     * Hides the stick, posts the finish event and completes in start, so its update runs only if
     * the completion takes effect later.
     */
    inner class EndGameAction(): SceneAction() {
        override fun getName() = "endGame"
        override fun update(dt: Float) { updateAnimation(0, dt) }
        override fun start() {
            setHeadMode(TurnableCharacter.HeadMode.RANDOM)
            stickActor?.isVisible = false
            scriptQueue.post(EventBus.EventMessage(DOG_FETCH_FINISH, this@DogFetchScene))
            setCurrentState(CompleteAction())
        }
    }

    // Hides the stick once the base track passes frame 20, otherwise eases it towards the hand
    private fun updateStick(dt: Float) {
        val stick = checkNotNull(stickActor)
        val entry = checkNotNull(tracks[0])
        if (MathUtil.normalize(entry.trackTime, 0f, 20 / 30f) > 1f) {
            stick.isVisible = false
        } else {
            val current = stick.worldPositionXY
            val target = actor.worldPositionXY.add(START_OFFSET)
            // exp(-4 dt) keeps about 67% of the gap at dt 0.1, so the stick closes on the hand
            // within about a second.
            stick.worldPositionXY = target.add(current.sub(target).mul(exp(-4f * dt)))
        }
    }

    private fun setSausageHighlight(highlighted: Boolean) {
        sausageHighlighted = highlighted
        val v = if (highlighted) 1f else 0f
        // Tints the "sosiska" slot of the actor's own skeleton: transform 1 when highlighted, 0
        // otherwise.
        spineObject.setSlotColorTransform("sosiska", colorTransform(v))
    }

    /** Grandpa comes out of the house to face the dog: the home-out commands. */
    private fun setFaceTarget() = addHomeOutBehaviors()

    /** Where the stick and the sausage go: the dog's fetch behaviour reads the same offsets. */
    object POSITIONS {
        /** Offset (x, y) from the dog at which it carries the stick it has taken. */
        fun getBowlHome(): Vec2 = BOWL_HOME.copy()

        /** The stick's scale: when thrown (x) and when landed or held (y). */
        fun getSmallScale(): Vec2 = SMALL_SCALE.copy()

        /** The x offset from its walk target at which the dog stops to eat the sausage. */
        fun getSausageXLimit(): Float = SAUSAGE_X_LIMIT.toFloat()

        /** Offset (x, y) from the dog at which it puts the stick down. */
        fun getFetchOffset(): Vec2 = FETCH_OFFSET.copy()
    }

    companion object {
        private const val DOG_FETCH_START = "dog_fetch_start"
        private const val DOG_FETCH_FINISH = "dog_fetch_finish"
        private const val DOG_FETCH_CATCH = "dog_fetch_catch"
        private const val DOG_FETCH_JUMP = "dog_fetch_jump"
        private const val DOG_FETCH_SAUSAGE = "dog_fetch_sausage"
        private const val DOG_FETCH_PET = "dog_fetch_pet"
        private const val DOG_FETCH_GO_TO_INITIAL = "dog_fetch_go_to_initial"
        private const val DOG_FETCH_THROWOVER_START = "dog_fetch_throwover_start"
        /**
         * Inclusive bounds for the initial throwsLeft draw.
         */
        private val GRID_STEP = IntRange(3, 5)
        private val START_OFFSET = Vec2(-45f, 0f)
        val FETCH_OFFSET = Vec2(45f, 5f)
        val STICK_HOME = Vec2(-95f, -83f)
        val HEAD_POSITION = Vec2(-36f, 70f)
        val BOWL_HOME = Vec2(-45f, -0f)
        /**
         * x is the start angle and y the end angle, in degrees, for the stick's spin into the
         * mouth; MOUTH_POSITION plays that role for the throw over.
         */
        val STICK_THROW_TARGET = Vec2(-37f, -397f)
        val SMALL_SCALE = Vec2(0.75f, 0.75f)
        val SAUSAGE_OFFSET = Vec2(-9f, 5f)
        /**
         * -9 - 90 gives -99.
         */
        val SAUSAGE_X_LIMIT = SAUSAGE_OFFSET.values()[0].toInt() - 90
        val MOUTH_POSITION = Vec2(143f, -540f)
    }
}
