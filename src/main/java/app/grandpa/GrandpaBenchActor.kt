/*
 * Runs a scene where grandpa walks to a bench, sits down and keeps playing weighted idle or
 * chicken-feeding clips until rain or a time limit makes him stand and go home. doStart queues the
 * walk, an optional stretch, an offset move to node 34 at the seat x returned by the bench, then
 * the sit and a first feeding. After that, onQueueEmpty adds one clip each time the queue runs
 * dry. The inner actions all play bench animations on track 0 and feed its progress back. The
 * feeding clip scatters feed into the chicken yard once per play, guarded by the shared
 * feedPending flag.
 */
package app.grandpa

import app.character.TurnableCharacter.HomeInState
import behavior.Mood
import events.EventBus.EventListener
import events.EventBus.EventMessage
import geom.Vec2
import random.WeightedRandom
import action.MoveAction
import action.PauseAction
import action.ResetAction
import action.RunAnimAction
import action.SceneAction
import action.StopAction
import stage.Actor

class GrandpaBenchActor(
    actor: Actor, private val mood: Mood, scriptIndex: Int = 0,
) : OutdoorHomeScene("grandpa_bench_chicken_feed", actor, scriptIndex), EventListener {
    override fun onQueueEmpty() {
        // Before the same go-home steps as the other outdoor scenes, GetUpAction plays the sit
        // clip with the extra flags so he leaves the bench first.
        if (rainStarted || elapsedTime > 120) {
            addCmd(GetUpAction())
            addCmd(PauseAction(2))
            addCmd(StopAction())
            addCmd(HomeInState())
            addCmd(ResetAction())
        } else {
            // The weights are 1, 1 and 2 out of 4, so each idle clip comes up 25% of the time and
            // the feeding clip (index 3) 50%.
            addCmd(FeedChickenAction(randomPicker.next()))
        }
    }

    override fun doStart() {
        moveToNodeWithTurn()
        if (mood.isTired() && !isHandActive()) {
            addCmd(StretchAction())
        }
        // The seat x depends on this actor; the fixed 65 is the y part of the offset from node 34.
        val offset = Vec2(village.bench().seatX(actor), 65f)
        val moveAction = MoveAction(34, MoveAction.MoveMode.MOVE_OFFSET)
        moveAction.setOffset(offset)
        addCmd(moveAction)
        addCmd(SitAction())
        // The first action after sitting is always the feeding clip, so feed is scattered once
        // before any random choice.
        addCmd(FeedChickenAction(3))
        super.doStart()
        eventBus.subscribe("rain", this)
    }

    override fun doFinish() {
        super.doFinish()
        eventBus.unsubscribe(this)
    }

    fun handleRainEvent(event: EventMessage) {
        if (event.type == "rain") {
            rainStarted = true
            addCmd(RunAnimAction("run"))
        }
    }

    override fun onEvent(event: Any) = handleRainEvent(event as EventMessage)

    private var rainStarted = false
    /**
     * This is fixed at construction, so later speedScale changes do not reach the bench clips.
     */
    private val invScale = 1 / speedScale
    /**
     * Each FeedChickenAction.start sets this back to true, and it is cleared once feed has been
     * scattered, which limits scattering to one per play.
     */
    private var feedPending = true

    override fun rotationAnimFor(walkAnim: String, goingLeft: Boolean): String? {
        return if (walkAnim == animations[0]) {
            if (goingLeft) "rotation/0" else null
        } else {
            super.rotationAnimFor(walkAnim, goingLeft)
        }
    }

    override fun getTimeScale(animationIndex: Int, state: String): Float {
        return if (animations.contains(state)) invScale else super.getTimeScale(
            animationIndex,
            state
        )
    }

    override fun getMixDuration(previousAnim: String, newAnim: String): Float {
        // Only a repeat of the sit clip into itself gets the short 0.1 mix; every other pair falls
        // through to the base class.
        return if (previousAnim == newAnim && previousAnim == animations[0]) 0.1f else super.getMixDuration(
            previousAnim,
            newAnim
        )
    }

    private val animations =
        arrayOf<String>("bench/bench_sit", "bench/bench_idle_1", "bench/bench_idle_2", "bench/bench_idle_feed_chicken")

    private val randomPicker = WeightedRandom(
        arrayOf<Pair<Float, Int>>(
            Pair(1f, 1),
            Pair(1f, 2),
            Pair(2f, 3)
        )
    )

    init {
        isGrounded = false
        // The chicken actor is registered as nearby at construction, before doStart runs.
        nearbyActors.add(village.chickenActor())
    }

    inner class SitAction : SceneAction() {
        override fun start() {
            playAnimationDefault(0, animations[0], false)
        }

        override fun update(f: Float) {
            tickTrack(0, f)
            applyProgress(f)
        }

        override fun getName(): String =
            "sit"
    }

    inner class GetUpAction : SceneAction() {
        override fun start() {
            // This is the same sit clip SitAction plays; only the two extra flags differ.
            playAnimationDefault(0, animations[0], false, false, true)
        }

        override fun update(f: Float) {
            tickTrack(0, f)
            applyProgress(f)
        }

        override fun getName() = "getup"
    }

    inner class FeedChickenAction(private val index: Int) : SceneAction() {
        override fun getName(): String =
            "action(" + index + ")"

        override fun start() {
            feedPending = true
            playAnimationDefault(0, animations[index], false)
        }

        override fun update(f: Float) {
            // When track 0 has no entry, the scatter check is skipped for that frame but the track
            // still ticks.
            val entry = tracks[0]
            // Scatter the feed once, halfway through the feeding animation
            if (index == 3 && feedPending && entry != null) {
                // Progress is read before this frame's tick. For example, time 1.1 of a 2.0
                // duration gives 0.55, which passes 0.5 and calls scatterFeed(34) once.
                val progress = entry.trackTime / entry.trackDuration
                if (progress > 0.5) {
                    village.chickenYard().scatterFeed(34)
                    feedPending = false
                }
            }
            tickTrack(0, f)
            applyProgress(f)
        }
    }

    companion object
}
