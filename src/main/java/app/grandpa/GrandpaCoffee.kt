/*
 * Runs a scene in which the actor goes to a bench seat, sits with a cup of coffee and loops
 * through idle animations until rain arrives or elapsedTime passes 180, then gets up and heads
 * home. doStart queues the approach, the sit and a first idle. onQueueEmpty then refills the queue
 * with either another random idle or the get-up sequence. A "rain" subscription on scriptQueue
 * clears any pending idles and queues a run. A separate cup skeleton is loaded in onStarted, and
 * its walk track is faded in by onUpdate as the actor's velocity grows. doFinish disposes the cup
 * and undoes the subscription and the posted message.
 */
package app.grandpa

import app.character.TurnableCharacter
import behavior.Mood
import events.EventBus
import stage.Actor
import math.MathUtil
import geom.Vec2
import rs.lib.mp.spine.SpineObject
import action.MoveAction
import action.PauseAction
import action.ResetAction
import action.RunAnimAction
import action.SceneAction
import action.StopAction

class GrandpaCoffee(
    actor: Actor,
    private val mood: Mood,
    fromIndex: Int = 0,
) : OutdoorHomeScene("grandpa_coffee", actor, fromIndex), EventBus.EventListener {

    /**
     * Time scale applied by getTimeScale to this scene's own animations; for example, a speedScale
     * of 2 plays them at 0.5.
     */
    private val speed = 1f / speedScale
    /**
     * Index 0 is the sit pose and indices 1 to 3 are idles. ActionState indices come from
     * nextInt(1, 4) or the fixed 3, so the sit pose is never played as an idle.
     */
    private val animations = arrayOf(
        "bench/bench_sit",
        "coffee/idle",
        "coffee/idle2",
        "coffee/idle_sniff",
    )

    /**
     * Set only by the rain event and never cleared, so once it is true every later empty queue
     * takes the get-up branch.
     */
    private var isRaining = false
    private var coffeeActor: Actor? = null
    private var cupShown = false

    /**
     * Null until onStarted has loaded coffeeActor, and again whenever that actor has no skeleton.
     */
    private val spineObject2: SpineObject?
        get() = coffeeActor?.spineObject

    init {
        isGrounded = false
        walkSpeed = 0.65f
        nearbyActors.add(village.grandmaActor)
    }

    override fun onStarted() {
        super.onStarted()
        // Track 0 loops "idle". Track 1 layers "idle_walk" at alpha 0, so it stays invisible until
        // onUpdate raises its alpha.
        coffeeActor = loadSkeleton("cup_of_coffee", "idle", 1f) {
            val spine = spineObject2
            spine?.defaultMix = 0.5f
            spine?.setAnimation(0, "idle", true)
            spine?.setAnimation(1, "idle_walk", true)?.alpha = 0f
        }
    }

    /**
     * A sit-to-sit switch gets 0.1 and is checked first. Any other switch into the sit pose or
     * idle_sniff cuts with no mix, and all remaining pairs defer to the parent.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (cur == next && cur == animations[0]) {
            return 0.1f
        }
        if (listOf(animations[0], animations[3]).contains(next)) {
            return 0f
        }
        return super.getMixDuration(cur, next)
    }

    /**
     * The cup is disposed and removed, the rain subscription is dropped and the posted
     * "grandpa_coffee" message is cancelled before the parent finishes the scene.
     */
    override fun doFinish() {
        coffeeActor?.dispose()
        removeItem("cup_of_coffee")
        scriptQueue.unsubscribe(this)
        scriptQueue.cancel("grandpa_coffee")
        super.doFinish()
    }

    override fun onQueueEmpty() {
        // Get-up sequence: stand, pause, stop, go back inside, then reset.
        if (isRaining || elapsedTime > 180f) {
            addCmd(GetUpState())
            addCmd(PauseAction(2))
            addCmd(StopAction())
            addCmd(HomeInState())
            addCmd(ResetAction())
        } else {
            // nextInt(1, 4) yields 1, 2 or 3, so this picks one of the three idle animations.
            addCmd(ActionState(seededRandom.nextInt(1, 4)))
        }
    }

    override fun doStart() {
        direction = 1
        // The x of the target offset is the seat position for this actor from the bench
        // controller; the second component is a fixed 65.
        val offset = Vec2(village.benchController.seatX(actorView), 65f)
        // With mask 1 the actor is moved straight to node 34 plus the offset. Otherwise it walks
        // out of the house first, may stretch, and then moves there.
        if (hasMask(1)) {
            moveToNodeOffsetVec(34, offset)
        } else {
            prepareToMove()
            if (mood.needsStretch() && !isHandActive()) {
                addCmd(StretchAction())
            }
            val moveAction = MoveAction(34, MoveAction.MoveMode.MOVE_OFFSET)
            moveAction.setOffset(offset)
            addCmd(moveAction)
        }
        addCmd(SitState())
        addCmd(ActionState(3))
        setCupVisible(true)
        // The message is posted as sticky under the scene's name, and doFinish cancels it by that
        // same name.
        scriptQueue.subscribe("rain", this)
        val message = EventBus.EventMessage("grandpa_coffee", this, sticky = true)
        scriptQueue.post(message)
    }

    override fun onUpdate(deltaMs: Long) {
        super.onUpdate(deltaMs)
        val current = spineObject2?.state?.getCurrent(1)
        if (current != null) {
            // Alpha scales velocity length linearly up to 1.5; for example, a length of 0.75 gives
            // 0.5, and 1.5 or more gives full strength.
            val alpha = MathUtil.clamp(velocity.length() / 1.5f, 0f, 1f)
            current.alpha = alpha
        }
    }

    override fun onEvent(message: Any) {
        // Assumes every delivered message is an EventBus.EventMessage.
        onRainEvent(message as EventBus.EventMessage)
    }

    fun onRainEvent(event: EventBus.EventMessage) {
        if (event.name == "rain") {
            isRaining = true
            // Dropping the queued idles lets the queue run empty sooner, and onQueueEmpty then
            // sees isRaining and queues the get-up sequence.
            removeCmd { it is ActionState }
            addCmd(RunAnimAction("run"))
        }
    }

    private fun setCupVisible(visible: Boolean) {
        // The cupShown flag makes repeated calls with the same value no-ops, so the item is
        // attached or removed only on a change.
        if (visible == cupShown) return
        cupShown = visible
        if (visible) {
            attachItemToHand2(
                1,
                0,
                "cup_of_coffee",
                null,
                1f,
                1f,
                Vec2(10f, 0f),
                Vec2(0f),
                0f,
                0f,
            )
        } else {
            removeItem("cup_of_coffee")
        }
    }

    override fun rotationAnimFor(animName: String, backward: Boolean): String? {
        // The sit pose has a rotation animation only when played backward; forward rotation is
        // suppressed.
        return if (animName == animations[0]) {
            if (backward) "rotation/0" else null
        } else {
            super.rotationAnimFor(animName, backward)
        }
    }

    override fun getTimeScale(trackIndex: Int, animName: String): Float {
        // Only the four animations listed above use this scene's speed; every other animation
        // keeps the parent's scale.
        return if (animations.contains(animName)) speed else super.getTimeScale(trackIndex, animName)
    }

    /** Queues the walk out of the house. */
    private fun prepareToMove() = exitHome()

    /**
     * Used by the three states below to advance animation track 0 each tick.
     */
    private fun updateTimer(trackIndex: Int, dt: Float) = updateTrack(trackIndex, dt)

    /**
     * Separates the actor from nearbyActors, which init filled with the grandma actor.
     */
    private fun setProgress(dt: Float) = separateNearbyActors(dt)

    inner class GetUpState : SceneAction() {
        private val label = "getup"

        override fun getName(): String = label

        // Each tick advances track 0 and keeps the actor apart from the nearby actors.
        override fun update(deltaMs: Float) {
            updateTimer(0, deltaMs)
            setProgress(deltaMs)
        }

        // Brings the cup back before the sit pose plays, because ActionState hides it.
        override fun start() {
            setCupVisible(true)
            playAnimationDefault(0, animations[0], false, false, true)
        }
    }

    inner class SitState : SceneAction() {
        private val label = "sit"

        override fun getName(): String = label

        override fun update(deltaMs: Float) {
            updateTimer(0, deltaMs)
            setProgress(deltaMs)
        }

        override fun start() {
            // Plays the sit pose without the extra flags that GetUpState passes.
            playAnimationDefault(0, animations[0], false)
        }
    }

    inner class ActionState(private val actionIndex: Int) : SceneAction() {
        private val label = "action($actionIndex)"

        override fun getName(): String = label

        override fun update(deltaMs: Float) {
            updateTimer(0, deltaMs)
            setProgress(deltaMs)
        }

        override fun start() {
            // The cup item is removed for the duration of each idle animation.
            setCupVisible(false)
            playAnimationDefault(0, animations[actionIndex], false)
        }
    }

    companion object
}
