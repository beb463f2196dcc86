/*
 * Runs grandpa's wood-chopping scene. `doStart` adds a fixed chain of commands: arrive, start
 * chopping, a random number of chop attempts shaped by `mood`, finish, pick up firewood, turn,
 * walk home and reset. `onStarted` builds a hidden "firewood" actor, and `CollectFirewoodAction`
 * attaches it as an item, which `doFinish` removes. A "rain" subscription removes the queued
 * chopping animations, and `doFinish` unsubscribes it again. The chop animations run at a rate
 * that is the inverse of `speedScale`.
 */
package app.grandpa

import action.AnimationAction
import action.MoveAction
import action.PauseAction
import action.ResetAction
import action.SceneAction
import action.StopAction
import stage.Actor
import app.character.TurnableCharacter
import color.ColorTransformUtil
import events.EventBus
import geom.Vec2
import behavior.Mood
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import util.SeedSource
import kotlin.math.sqrt
import kotlin.random.Random

class GrandpaWoodcutter(
    actor: Actor,
    private val mood: Mood,
    nearDoorImmediately: Int = 0,
) : OutdoorHomeScene(
    name = "grandpa_woodcutter",
    actor = actor,
    nearDoorImmediately = nearDoorImmediately,
), EventBus.EventListener {

    /**
     * The inverse of `speedScale`: a `speedScale` of 2 gives 0.5.
     */
    private val chopRate: Float = 1f / speedScale

    private val animNames = arrayOf(
        "woodcutter/choop_wood_start",
        "woodcutter/choop_wood_finish",
        "woodcutter/choop_sweat",
    )

    override fun onStarted() {
        super.onStarted()
        // The firewood actor starts hidden. It is added to `village.root` once it loads, but only
        // while `village.isLoaded` is false.
        Actor(landscapeView).let { actor ->
            actor.setVisible(false)
            actor.setName("firewood")
            actor.setAtlasName("grandpa")
            actor.setSkinName("grandpa")
            actor.setSkeletonFiles(arrayOf("firewood.skel"))
            actor.setAnimationName("animation")
            actor.setScale(1f)
            actor.onLoaded {
                if (!village.isLoaded) {
                    village.root.addChild(actor)
                }
            }
        }
    }

    override fun playAnimation(
        track: Int,
        name: String,
        loop: Boolean,
        useSlot: Boolean,
        channel: Boolean,
        mixDuration: Float,
        timeScale: Float,
        clearAfter: Boolean,
    ): SpineTrackEntry? {
        val entry: SpineTrackEntry? = super.playAnimation(track, name, loop, useSlot, channel, mixDuration, timeScale, clearAfter)

        // The slot transform depends on whether the base pose is playing.
        val alpha = if (name == "${getBaseAnim()}/0") 1f else -1f
        for (slot in OutdoorHomeScene.slotNames()) {
            spineObject.setSlotColorTransform(slot, ColorTransformUtil.alphaTransform(alpha))
        }

        return entry
    }

    override fun doFinish() {
        super.doFinish()
        // Undoes the "rain" subscription made at the end of `doStart` and drops the firewood item.
        scriptQueue.unsubscribe(this)
        removeItem("firewood")
    }

    override fun onQueueEmpty() {
    }

    override fun getTimeScale(track: Int, name: String): Float {
        // The chop, collect and fail animations play at `chopRate`. All other animations use the
        // superclass scale.
        return when (name) {
            "woodcutter/choop_wood_collect",
            "woodcutter/choop_wood_fail",
            "woodcutter/choop_wood_fail_2",
            "woodcutter/choop_wood" -> chopRate
            else -> super.getTimeScale(track, name)
        }
    }

    /** Puts grandpa at the path node at once. */
    private fun playWithDelay(node: Int) = moveToNode(node)

    override fun doStart() {
        val position2 = pathSet.getNode(2).position
        actor.setWorldX(position2.toArray()[0])
        actor.setWorldZ(position2.toArray()[1] + 2)
        actor.setVisible(false)

        // With mask 1 set, grandpa moves straight to node 35. Otherwise behaviors are added, with
        // a stretch first when `mood` is busy and no hand is active, followed by a pause of 35.
        if (hasMask(1)) {
            playWithDelay(35)
        } else {
            addBehaviors()
            if (mood.isBusy() && !isHandActive()) {
                addCmd(StretchAction())
            }
            addCmd(PauseAction(35))
        }

        addCmd(AnimationAction(animNames[0]))

        val randomizer: Random = Random(SeedSource.next())
        // The number of chop attempts, with at least 8. An energy of 0.3 gives 5.4, truncated to 5
        // and raised to 8. An energy of 1 gives 18.
        val d = (18 * mood.energy()).toInt().coerceAtLeast(8)

        repeat(d) {
            // `nextInt(0, 5)` returns 0 to 4, so on average 2 in 5 attempts fail and 3 in 5
            // succeed.
            when (randomizer.nextInt(0, 5)) {
                0 -> addCmd(ChopWoodAction("woodcutter/choop_wood_fail", "chop_fail.ogg"))
                1 -> addCmd(ChopWoodAction("woodcutter/choop_wood_fail_2", "chop_fail.ogg"))
                else -> {
                    addCmd(ChopWoodAction("woodcutter/choop_wood", "chop.ogg"))
                    // Idle mode 1 always adds an idle pause after a good chop, and mode 2 adds one
                    // about a third of the time.
                    if (mood.idleMode() == 1 || (mood.idleMode() == 2 && randomizer.nextFloat() < 0.33f)) {
                        addCmd(AnimationAction("woodcutter/choop_wood_idle"))
                    }
                }
            }

            // Lower energy makes sweating more likely: an energy of 0.75 gives √0.25 × 0.5 = 0.25,
            // and an energy of 1 gives 0.
            val k = sqrt(1f - mood.energy()) * 0.5f
            if (randomizer.nextFloat() < k) addCmd(AnimationAction(animNames[2]))
        }

        addCmd(AnimationAction(animNames[1]))
        addCmd(CollectFirewoodAction())

        addCmd(TurnState(2))
        addCmd(PauseAction(2))
        addCmd(MoveAction(2, MoveAction.MoveMode.MOVE))
        addCmd(StopAction())
        addCmd(HomeInState())
        addCmd(ResetAction())

        // Subscribes only after the commands exist, so a rain event has chopping commands to
        // remove.
        scriptQueue.subscribe("rain", this)
    }

    inner class ChopWoodAction(
        private val animName: String,
        private val soundName: String,
    ) : AnimationAction(animName) {
        override fun start() {
            // The chop sound plays on each "snd" event of the animation, not when the animation
            // starts.
            playAnimation(0, animName, false)?.setListener { _, type, _, eventName ->
                if (type == SpineAnimationState.EVENT && eventName == "snd") {
                    positionSound(playSound(soundName))
                }
            }
        }
    }

    inner class CollectFirewoodAction : SceneAction() {
        private val actionName = "collect"

        override fun getName(): String = actionName

        /**
         * Passed to `updateTrack` while the collect animation plays, and it attaches the
         * "firewood" item.
         */
        private val listener: () -> Unit = {
            this@GrandpaWoodcutter.attachItem(
                0, 2,
                "firewood",
                null, 0f, 1f,
                Vec2(0f),
                Vec2(-10f, -91f),
                0.5f,
            )
        }

        override fun update(dt: Float) {
            updateTrack(0, dt, listener)
        }

        override fun start() {
            playAnimation(0, "woodcutter/choop_wood_collect", false)
        }
    }

    override fun rotationAnimFor(walkAnim: String, reversed: Boolean): String? {
        return when (walkAnim) {
            "woodcutter/choop_wood_finish",
            "woodcutter/choop_wood_collect" -> "rotation/0"
            else -> super.rotationAnimFor(walkAnim, reversed)
        }
    }

    /**
     * The cast throws `ClassCastException` for any value that is not an `EventBus.EventMessage`.
     */
    override fun onEvent(value: Any) = onRainEvent(value as EventBus.EventMessage)

    fun onRainEvent(event: EventBus.EventMessage) {
        if (event.name == "rain") {
            // Removes every queued `AnimationAction`, which includes each `ChopWoodAction`. The
            // rest of the commands, from the pickup to the walk home, stay queued.
            removeCmd(::isInterruptible)
        }
    }

    private fun isInterruptible(it: SceneAction): Boolean {
        return it is AnimationAction || it is ChopWoodAction
    }

    companion object
}
