/*
 * Runs grandpa's snowman-building scene and manages the separate snowman actor it creates. doStart
 * first looks for a snowman already in the container: with mask 2 it disposes that one, and
 * otherwise it keeps it and ends the script at once. Without a kept snowman, grandpa goes to an
 * offset from node 8, and WaitAttachmentsAction holds the queue until the snowman skeleton has
 * loaded. Three SnowmanPartAction steps then play matching part animations on grandpa and on the
 * snowman. After part_3 the snowman is handed to the landscape, and partsDone keeps doFinish from
 * disposing it.
 */
package app.grandpa

import action.CompleteAction
import action.MoveAction
import action.PauseAction
import action.ResetAction
import action.SceneAction
import action.StopAction
import stage.Actor
import util.DirectionUtils
import geom.Vec2
import geom.Vec3
import landscape.LandscapeContext
import hashing.NameHashUtil
import util.MathUtils
import behavior.Mood
import kotlin.random.Random
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

class GrandpaSnowman(actor: Actor, private val mood: Mood, i: Int) : OutdoorHomeScene("grandpa_snowman", actor, i) {
    private var snowmanActor: Actor? = null
    private val speedFactor: Float

    // Set once the snowman is handed over, so it is not disposed together with the script
    private var partsDone = false

    private val snowmanSpine: SpineObject?
        get() = snowmanActor?.spineObject

    init {
        speedFactor = 1 / speedScale
    }

    override fun onStarted() {
        super.onStarted()
        if (snowmanActor == null) {
            // The callback starts the endless blink loop on the spine of the actor it receives.
            snowmanActor = loadSkeleton("snowman", "idle", 1f) { actor -> playBlink(actor.spineObject) }
            // This name is what doStart searches for to find a snowman already in the container.
            snowmanActor?.setName("snowman_spn")
        }
    }

    override fun doFinish() {
        super.doFinish()
        if (!partsDone) {
            snowmanActor?.dispose()
        }
    }

    override fun onQueueEmpty() {
        addCmd(ResetAction())
    }

    override fun doStart() {
        // A snowman built earlier may already be in the container
        snowmanActor = container.children.find { it.nameHash == NameHashUtil.hash("snowman_spn") } as? Actor
        if (snowmanActor != null) {
            // Mask 2 discards the snowman that was found.
            if (hasMask(2)) {
                snowmanActor!!.dispose()
                snowmanActor = null
            } else {
                // The found snowman is kept: partsDone protects it from disposal in doFinish, and
                // the script stops without queuing anything.
                partsDone = true
                onStop()
                return
            }
        }

        val offset = Vec2(100f, -81f)
        if (hasMask(1)) {
            moveToNodeOffsetVec(8, offset)
            direction = 2
        } else {
            exitHome()
            // A lazy mood without an active hand gets an extra SceneActionNone queued before the
            // walk.
            if (mood.isLazy() && !this.isHandActive()) {
                addCmd(SceneActionNone())
            }
            val a = MoveAction(8, MoveAction.MoveMode.MOVE_OFFSET)
            a.setOffset(offset)
            addCmd(a)
            addCmd(TurnState(2))
        }

        // The parts must not start before the snowman skeleton reports isLoaded, since each part
        // also animates the snowman.
        addCmd(WaitAttachmentsAction())
        addCmd(SnowmanPartAction("part_1"))
        addCmd(SnowmanPartAction("part_2"))
        addCmd(SnowmanPartAction("part_3"))
        addCmd(PauseAction(2))

        addCmd(StopAction())
        addCmd(HomeInState())
        addCmd(ResetAction())

        spineObject.useCulling = false
    }

    override fun getTimeScale(trackIndex: Int, anim: String): Float {
        // Only grandpa's own "snowman/..." animations are rescaled; a speedScale of 0.5, for
        // example, gives a speedFactor of 2.
        if (anim.startsWith("snowman")) return speedFactor
        return super.getTimeScale(trackIndex, anim)
    }

    /** The actor's velocity, zeroed before each part so he stands still while he builds. */
    private val turnAngle2: Vec3
        get() = velocity

    private val context: LandscapeContext
        get() = landscape.getContext()

    inner class SnowmanPartAction(private val animId: String) : SceneAction() {
        override fun getName() = "action(" + animId + ")"

        override fun start() {
            val trackIndex = 0
            val turnAngle2 = turnAngle2
            turnAngle2.components[0] = 0f
            turnAngle2.components[1] = 0f
            turnAngle2.components[2] = 0f
            playAnimationDefault(trackIndex, "snowman/$animId", false)
            snowmanActor?.setVisible(true)
            snowmanSpine?.useCulling = false

            val pos = nodes.node(8).position
            // The snowman copies grandpa's scale and stands at node 8 shifted by (90, -80), turned
            // in the direction opposite to his.
            snowmanActor?.scale = actor.scale
            snowmanActor?.worldX = pos.getData()[0] + 90f
            snowmanActor?.worldZ = pos.getData()[1] - 80f
            snowmanActor?.direction = DirectionUtils.opposite(actor.direction)

            // The snowman plays the same part id on its own track 0, started together with
            // grandpa's matching "snowman/" animation.
            snowmanSpine?.setAnimation(0, animId, false, false)
        }

        override fun update(dt: Float) {
            waitTrackEnd(0, dt) {
                // Only the end of part_3 completes the build; the earlier parts do nothing extra
                // when their track ends.
                if (animId == "part_3") {
                    val spine = checkNotNull(snowmanSpine)
                    playHeadTurn(spine)
                    direction = 2

                    // The finished snowman stays in the landscape after the script ends
                    partsDone = true
                    landscape.addPersistentSpine(snowmanSpine)
                    saveBuildTimestamp()
                }
            }
        }
    }

    inner class WaitAttachmentsAction : SceneAction() {
        override fun getName() = "waitAttachments"

        override fun update(dt: Float) {
            // A missing snowman counts as not loaded, so the action keeps waiting.
            if (this@GrandpaSnowman.snowmanSpine?.isLoaded ?: false) {
                // The wait ends by setting a CompleteAction as the current state.
                this@GrandpaSnowman.setCurrentState(CompleteAction())
            }
        }
    }

    companion object {
        fun playBlink(spineObject: SpineObject) {
            // Each blink is queued on track 1 after a random delay of 1.5 to 8 seconds, and its
            // completion queues the next one, so blinking repeats without end.
            val duration = MathUtils.randomFloat(1.5f, 8f)
            spineObject.state.addAnimation(1, "eye/blink", false, duration).runOnComplete { playBlink(spineObject) }
        }

        fun playHeadTurn(spineObject: SpineObject) {
            val duration = MathUtils.randomFloat(10f, 40f)
            val trackIndex = 2
            val track: SpineTrackEntry
            // One time in three, the bucket animation is queued after the 10 to 40 second delay;
            // otherwise the head alternates between to_right and to_left.
            if (Random.nextInt(3) == 0) {
                track = spineObject.state.addAnimation(trackIndex, "bucket", false, duration)
            } else {
                val current = spineObject.state.getCurrent(trackIndex)?.animationName
                val next = if (current == "head/to_right") "head/to_left" else "head/to_right"
                // If the current animation is head/to_right, head/to_left follows after only 1 to
                // 6 seconds; a turn to the right waits the full 10 to 40 seconds.
                val delay = if (current == "head/to_right") MathUtils.randomFloat(1f, 6f) else duration
                track = spineObject.state.addAnimation(trackIndex, next, false, delay)
            }
            track.runOnComplete {
                playHeadTurn(spineObject)
            }
        }
    }

    private fun saveBuildTimestamp() {
        // The current GMT time is recorded under "snowman_build_timestamp" in the landscape
        // context storage.
        context.storage.setGmtTimestamp("snowman_build_timestamp")
    }
}
