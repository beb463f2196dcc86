/*
 * Runs a mowing scene: grandpa takes the mower out, walks to a random point between path nodes,
 * and mows back and forth until rain or more than 180 elapsed units sends him home. doStart scales
 * the vector from node 2 to node 0 by a factor in [0.4, 0.6) and uses it as an offset move from
 * node 0; it sometimes queues a step-out-and-back first. Each time the queue empties, onQueueEmpty
 * queues more lines. BeginLineAction records lineStart, and MowAction pushes him forward until he
 * has covered its distance limit. The push comes from getMoveSpeed, which is nonzero only in one
 * window of the mow cycle.
 */
package app.grandpa

import app.character.TurnableCharacter.HomeInState
import app.character.TurnableCharacter.HomeOutState
import app.character.TurnableCharacter.TurnState
import behavior.Mood
import events.EventBus.EventListener
import events.EventBus.EventMessage
import geom.Vec2
import action.AnimationAction
import action.CompleteAction
import action.MoveAction
import action.PauseAction
import action.ResetAction
import action.SceneAction
import script.StepOutAction
import action.StopAction
import action.WaitCmd
import stage.Actor
import util.DirectionUtils
import kotlin.math.abs
import kotlin.math.sqrt

class GrandpaMowerActor(
    actor: Actor, private val mood: Mood, scriptIndex: Int = 0,
) : OutdoorHomeScene("grandpa_mow", actor, scriptIndex), EventListener {
    override fun onQueueEmpty() {
        // This flag is false until the mow loop has played on track 0, so the first call takes the
        // else branch: hide the carried mower, play the start clip, begin a line.
        val mowLoopPlaying = animations[0] == getTrackNames()[0]
        // Rain or more than 180 elapsed units ends the scene: finish animation, the mower back in
        // his hand, go home and reset. Return so no further mowing is queued.
        if (rainStarted || elapsedTime > 180) {
            addCmd(AnimationAction(animations[2]))
            addCmd(ShowMowerAction(true))
            addCmd(PauseAction(2))
            addCmd(StopAction())
            addCmd(HomeInState())
            addCmd(ResetAction())
            return
        }
        // sqrt(1 - energy) means energy 0.75 gives a 0.5 chance and full energy gives none. One
        // draw decides sweat for every command queued in this call.
        val sweatChance = sqrt(1 - mood.energy())
        val sweat = seededRandom.nextFloat() < sweatChance
        if (mowLoopPlaying) {
            val fromLineStart = actor.worldX - lineStart.toArray()[0]
            // For example, a line begun at x 400 with grandpa now at 540 gives 140, past 125. He
            // then faces direction 1 and starts a new line. Within 125 either way, he mows 150
            // more, or 75, a sweat clip, then 75.
            if (fromLineStart > 0 && abs(fromLineStart) > 125) {
                if (sweat) addCmd(AnimationAction(animations[4]))
                addCmd(TurnState(1))
                addCmd(BeginLineAction())
                addCmd(MowAction(150))
            } else if (fromLineStart < 0 && abs(fromLineStart) > 125) {
                if (sweat) addCmd(AnimationAction(animations[4]))
                addCmd(TurnState(2))
                addCmd(BeginLineAction())
                addCmd(MowAction(150))
            } else if (sweat) {
                addCmd(MowAction(75))
                addCmd(AnimationAction(animations[4]))
                addCmd(MowAction(75))
            } else {
                addCmd(MowAction(150))
            }
        } else {
            addCmd(ShowMowerAction(false))
            addCmd(AnimationAction(animations[1]))
            addCmd(BeginLineAction())
            if (sweat) {
                addCmd(MowAction(75))
                addCmd(AnimationAction(animations[4]))
                addCmd(MowAction(75))
            } else {
                addCmd(MowAction(150))
            }
        }
    }

    override fun doStart() {
        // The factor is uniform in [0.4, 0.6), scaling the vector from node 2 to node 0.
        val offset = 0.2f * seededRandom.nextFloat() + 0.4f
        val offsetVec = pathSet.node(0).position().sub(pathSet.node(2).position()).mul(offset)
        if (hasMask(1)) {
            // With mask 1 he is placed at the mowing point and given direction 2 directly, with no
            // walk, turn or mower shown.
            moveToNodeOffsetVec(0, Vec2(offsetVec.x()))
            direction = 2
        } else {
            // Occasionally go out and back in once before mowing
            if (seededRandom.nextInt(5) == 0) {
                queueMowSequence()
            }
            addCmd(ShowMowerAction(true))
            moveToNodeWithTurn()
            if (mood.isTired() && !isHandActive()) {
                addCmd(StretchAction())
            }
            val moveAction = MoveAction(0, MoveAction.MoveMode.MOVE_OFFSET)
            moveAction.setOffset(Vec2(offsetVec.x()))
            addCmd(moveAction)
            addCmd(TurnState(2))
        }
        super.doStart()
        eventBus.subscribe("rain", this)
    }

    override fun doFinish() {
        super.doFinish()
        eventBus.unsubscribe(this)
        setMowerShown(false)
    }

    private fun queueMowSequence() {
        addCmd(HomeOutState())
        if (mood.isTired() && !isHandActive()) {
            addCmd(StretchAction())
        }
        addCmd(StepOutAction())
        addCmd(AnimationAction(animations[5]))
        addCmd(TurnState(1))
        addCmd(StopAction())
        addCmd(HomeInState())
        addCmd(WaitCmd(1000))
    }

    override fun doTick(dt: Long) {
        // invScale is recomputed each tick before the base tick runs, so the mow clips' time scale
        // follows speedScale changes.
        invScale = 1 / speedScale
        super.doTick(dt)
    }

    private var mowerShown = false
    private val animations = arrayOf<String>(
        "mow/mow",
        "mow/mow_start2",
        "mow/mow_finish2",
        "mow/rotation",
        "mow/mow_sweat",
        "mini_scene/forgot_something"
    )

    private var rainStarted = false
    private var segmentStart = Vec2(0f, 0f)
    private var lineStart = Vec2(0f, 0f)
    private var invScale = 1f

    /** How the scythe's stroke moves the body: it leans forward at walking speed. */
    private inner class Rig {
        val lean: Float
            get() = actorView.getSpeed()
    }

    private val rig = Rig()

    /** How fast the animation on track 0 moves grandpa forward at the point it has reached. */
    private val forwardTiltDeg: Float
        get() {
            val entry = tracks[0] ?: return 0f
            // The modulo keeps progress in [0, 1) across loops of the mow clip, and a zero
            // duration gives 0.
            val progress = if (entry.trackDuration > 0f) entry.trackTime / entry.trackDuration % 1f else 0f
            return getMoveSpeed(getTrackNames()[0], progress)
        }

    init {
        setSwapLocked(true)
    }

    inner class ShowMowerAction(private val shown: Boolean) : SceneAction() {
        override fun getName() = "showMower"

        override fun start() {
            setMowerShown(shown)
            // Completing inside start lets the queue move on in the same step, without waiting for
            // an update.
            setCurrentState(CompleteAction())
        }
    }

    inner class MowAction(private val distanceLimit: Int) : SceneAction() {
        override fun getName() = "mows($distanceLimit)"

        override fun start() {
            // Each MowAction measures its distance limit from its own starting point, while
            // lineStart persists across a whole line.
            segmentStart = worldPos
            playAnimationDefault(0, animations[0], true)
        }

        override fun update(dt: Float) {
            val direction = DirectionUtils.toSign(direction)
            val tilt = forwardTiltDeg
            val vx = tilt * direction
            // A positive push uses approachRadius; otherwise a radius of 6 is passed with a zero
            // force.
            val radius = if (tilt > 0F) approachRadius else 6F
            applyForce(Vec2(vx, 0F), radius, dt)
            // Only horizontal travel counts. With limit 150, a segment begun at x 300 ends once he
            // reaches 450 or 150.
            val distance = abs(actor.worldX - segmentStart.toArray()[0])
            // Rain and the time limit cut a segment short, so onQueueEmpty then takes the
            // go-home branch.
            if (rainStarted || elapsedTime > 180 || distance >= distanceLimit) {
                setCurrentState(CompleteAction())
            }
        }
    }

    inner class BeginLineAction : SceneAction() {
        override fun getName() = "beginLine"

        override fun start() {
            // Records the line start that onQueueEmpty measures the 125 threshold against.
            lineStart = worldPos
            setCurrentState(CompleteAction())
        }
    }

    private fun setMowerShown(value: Boolean) {
        mowerShown = value
        if (value) {
            attachItemToHand2(0, 0, "mower", null, 0f, -1f, Vec2(-7f, 90f).rotate(-162f), Vec2(0f), 0f, -162f)
        } else {
            removeItem("mower")
        }
    }

    /**
     * Unlike the basket and bench scenes, no run animation is queued; only the flag is set, and it
     * is read by MowAction and onQueueEmpty.
     */
    fun handleRainEvent(event: EventMessage) {
        if (event.type == "rain") {
            rainStarted = true
        }
    }

    override fun onEvent(event: Any) = handleRainEvent(event as EventMessage)

    override fun onStarted() {
        super.onStarted()
        playItemAnimation("mower", "animation", 1f)
    }

    override fun getMoveSpeed(animName: String, progress: Float): Float {
        // The phase comes from the current spine entry on track 0, not from the progress argument.
        // checkNotNull throws IllegalStateException if that track is empty.
        val entry = checkNotNull(spineObject.state.getCurrent(0))
        val f = (entry.trackTime / entry.trackDuration) % 1f
        return if (animName == animations[0]) {
            // Only within this part of the mow cycle
            if (f in 0.59574467f..0.85106385f) rig.lean * FORWARD_TILT_SMALL else 0f
        } else {
            super.getMoveSpeed(animName, progress)
        }
    }

    override fun buildAnimNames(previous: String, current: String): Array<String>? {
        // After the finish clip, only the two diagonal walks get a transition clip; any other walk
        // gets null rather than the base class's choice.
        return if (previous == animations[2]) {
            if (current == "walk/diagonal_walk_45") {
                arrayOf<String>("rotation_walk/0_to_45")
            } else if (current == "walk/diagonal_walk_from_45") {
                arrayOf<String>("rotation_walk/0_to_back45")
            } else {
                null
            }
        } else {
            super.buildAnimNames(previous, current)
        }
    }

    override fun rotationAnimFor(walkAnim: String, goingLeft: Boolean): String? {
        return if (walkAnim == animations[0] || walkAnim == animations[4]) {
            if (goingLeft) animations[3] else null
        } else if (walkAnim == animations[2] || walkAnim == animations[5]) {
            if (goingLeft) "rotation/0" else null
        } else {
            super.rotationAnimFor(walkAnim, goingLeft)
        }
    }

    override fun getMixDuration(previousAnim: String, newAnim: String): Float {
        // Leaving the finish clip mixes in 0.1, and entering the start clip cuts with no mix; the
        // finish-clip check is tested first.
        return if (listOf(animations[2]).contains(previousAnim)) {
            0.1f
        } else if (listOf(animations[1]).contains(newAnim)) {
            0f
        } else {
            super.getMixDuration(previousAnim, newAnim)
        }
    }

    override fun getTimeScale(animationIndex: Int, state: String): Float {
        return if (animations.contains(state)) invScale else super.getTimeScale(
            animationIndex,
            state
        )
    }

    companion object {
        private const val FORWARD_TILT_SMALL = 0.4f
    }
}
