/*
 * Plays a shaman drum dance on a path and ends it early on the first rain. onStarted builds a
 * hidden drum actor named "buben" and adds it to the village once it has loaded. doStart then
 * attaches that actor by name. doStart picks one of two node pairs and walks to a point partway
 * between the two nodes. There it queues start, idle, dance and sometimes a second idle, then
 * registers for "rain" after super.doStart. When the queue empties, or on the first rain while a
 * shaman animation is on track 0, it queues the finish and home sequence.
 */
package app.grandpa

import action.AnimationAction
import action.MoveAction
import action.PauseAction
import action.ResetAction
import action.StopAction
import behavior.Mood
import app.character.TurnableCharacter
import events.EventBus
import geom.Vec2
import stage.Actor

/**
 * shaman dance with a drum; when rain comes he finishes, jumps for joy and goes home
 */
class ShamanScene(actor: Actor, private val mood: Mood, flags: Int = 0) : OutdoorHomeScene("grandpa_shaman", actor, flags), EventBus.EventListener {
    private val walkAnims = arrayOf(
        "schaman/start",
        "schaman/finish",
        "schaman/idle",
        "schaman/dance",
        "joy/joy_jump")

    private val speedFactor = 1/speedScale
    /**
     * Set on the first rain that is handled and never cleared in this class, so a second rain does
     * nothing.
     */
    private var rainHandled = false

    override fun onStarted() {
        super.onStarted()
        val drum = Actor(landscapeView).apply {
            isVisible = false
            name = "buben"
            initSkeleton("grandpa")
            defaultSkin = "grandpa"
            addAllSkeletonsToAtlas("buben.skel")
            setAnimation("animation")
            scale = 1f
        }
        drum.onLoaded { _ ->
            if (!village.isDisposed) {
                village.actorsContainer.addChild(drum)
            }
        }

    }

    override fun doFinish() {
        super.doFinish()
        eventBus.removeListener(this)
    }

    override fun onQueueEmpty() {
        addCmd(AnimationAction(walkAnims[1]))
        addCmd(PauseAction(2))
        addCmd(StopAction())
        addCmd(HomeInState())
        addCmd(ResetAction())
    }

    override fun doStart() {
        // Picks one of the pairs 2→0 or 3→1 with Kotlin's default random, not seededRandom.
        val fromTo = mapOf(2 to 0, 3 to 1).entries.random()
        // dist lies in [0.4, 0.6), so the target sits 40 to 60 percent of the way from the key
        // node to the value node.
        val dist = 0.4f + seededRandom.nextFloat() * 0.2f
        // Example: with the key node at x 100, the value node at x 300 and dist 0.5, the offset x
        // is (300 − 100) · 0.5 = 100.
        val offset = pathSet.getNode(fromTo.value).position.sub(pathSet.getNode(fromTo.key).position).mul(dist)
        if (hasMask(1)) {
            setPathCommandTarget(fromTo.value, offset.x())
        } else {
            startFromHome()
            if (mood.needsPreparation() && !isHandActive()) {
                addCmd(PrepareAction())
            }
            // For the 3→1 pair, grandpa first walks to node 3 before the offset move toward node
            // 1. For 2→0 he goes there directly.
            if (fromTo.value == 1) {
                addCmd(MoveAction(3, MoveAction.MoveMode.MOVE))
            }
            val move = MoveAction(fromTo.value, MoveAction.MoveMode.MOVE_OFFSET)
            move.setOffset(offset.x())
            addCmd(move)
        }
        addCmd(AnimationAction(walkAnims[0]))
        addCmd(AnimationAction(walkAnims[2]))
        addCmd(AnimationAction(walkAnims[3]))
        if (seededRandom.nextBoolean()) {
            addCmd(AnimationAction(walkAnims[2]))
        }
        setSwapLocked(true)
        // "buben" matches the name given to the drum actor in onStarted.
        attachActor(1, 0, "buben", null, 0f, 1f, Vec2(0f, -25f))
        super.doStart()
        // The listener is added after super.doStart, and doFinish removes it again.
        eventBus.addListener("rain", this)
    }

    override fun onEvent(value: Any) {
        // Assumes every delivered value is an EventBus.EventMessage, so any other type throws a
        // ClassCastException.
        handleRainEvent(value as EventBus.EventMessage)
    }

    override fun rotationAnimFor(walkAnim: String, z: Boolean): String? {
        return if (walkAnim in walkAnims) {
            // Shaman animations get "rotation/0" only when z is true and no rotation otherwise.
            // Other animations follow the base class.
            if (z) "rotation/0" else null
        } else {
            super.rotationAnimFor(walkAnim, z)
        }
    }


    override fun getTimeScale(track: Int, name: String): Float {
        if (name in walkAnims) return speedFactor
        return super.getTimeScale(track, name)
    }

    fun handleRainEvent(e: EventBus.EventMessage) {
        if (e.type == "rain") {
            // Rain only interrupts once, while a shaman animation is on track 0; otherwise it is
            // ignored.
            if (rainHandled || getTrackNames()[0] !in walkAnims) return
            rainHandled = true
            // Calls pullOver before queuing the finish, the joy jump and the home sequence. Unlike
            // the normal ending, this path also calls mood.change(0.5f).
            pullOver()
            addCmd(AnimationAction(walkAnims[1]))
            addCmd(AnimationAction(walkAnims[4]))
            addCmd(PauseAction(2))
            addCmd(StopAction())
            addCmd(HomeInState())
            addCmd(ResetAction())
            mood.change(0.5f)
        }
    }

    companion object
}
