/*
 * Runs a sledding scene on the village's shared sled actor. onStarted adds the sled to the village
 * once it has loaded and queues its idle and wave animations. doStart places the actor just beyond
 * the left or right screen edge, queues a PauseAction toward one end of points, and attaches the
 * sled to the "pig" slot. Walking always uses "sled/walk", whose move speed and time scale are
 * both multiplied by speedFactor. doFinish takes the sled back out and stops its spine, and an
 * empty queue only queues a ResetAction.
 */
package app.grandpa

import action.PauseAction
import action.ResetAction
import behavior.Mood
import color.createColorTransform
import geom.Vec2
import rs.lib.mp.spine.SpineObject
import stage.Actor

class PigSleddingScene(actor: Actor, private val mood: Mood, flags: Int = 0) : OutdoorHomeScene("grandpa_pig_sledding", actor, flags) {

    private val walkAnims = arrayOf("sled/walk")
    /**
     * Used both as the move-speed multiplier and as the time scale of "sled/walk". With speedScale
     * 2, for example, it is 0.5 in both places.
     */
    private val speedFactor = 1 / speedScale
    private val points = arrayOf(24, 22)

    init {
        // The subset starts at node 24 and ends at node 22, which are the two values in points.
        pathSet = village.pathNetwork.createSubset(listOf(24, 5, 0, 23, 1, 21, 22))
    }

    private val spine: SpineObject
        get() = village.sledActor.spineObject


    override fun onStarted() {
        super.onStarted()
        val sledActor = village.sledActor
        // The load can finish after the village has been disposed, so the sled is only added while
        // the village is still alive.
        sledActor.onLoaded { _ ->
            if (village.isDisposed) return@onLoaded
            village.actorsContainer.addChild(sledActor)
            spine.setPlaying(true)
            // With i = 0 the last argument is false, and with i = 1 and 2 it is true, the same
            // value the wave and looping-idle calls below pass.
            for (i in 0..2) {
                spine.setAnimation(0, "sled/idle", false, i > 0)
            }
            spine.setAnimation(0, "sled/wave", false, true)
            spine.setAnimation(0, "sled/idle", true, true)
        }
    }

    private val walkAnim: String
        get() = walkAnims[0]

    override fun getMoveSpeed(name: String, progress: Float): Float {
        if (name == walkAnim) {
            return actorView.speed() * speedFactor
        }
        return super.getMoveSpeed(name, progress)
    }

    override fun doFinish() {
        super.doFinish()
        removeAttachments("pig", "sled")
        village.actorsContainer.removeChild(village.sledActor)
        spine.setPlaying(false)
    }

    override fun onQueueEmpty() {
        addCmd(ResetAction())
    }

    override fun doStart() {
        startScript()
        // nextInt(2) yields 0 or 1, so the else branch is reached only if that bound changes.
        val startType = seededRandom.nextInt(2)
        when (startType) {
            0 -> {
                val p = Vec2(0f, 0f)
                // Each of the five passes snaps the current world position onto pathSet, keeps its
                // z and sets screenX to the left screen edge in container space. Each later pass
                // starts from the result of the previous one.
                repeat(5) {
                    val worldPos = Vec2(actor.worldX, actor.worldZ)
                    val v = pathSet.snap(worldPos)
                    actor.worldZ = v.values()[1]
                    actor.screenX = container.globalToLocal(p).values()[0]
                }
                // Moves the actor 35 units past the left edge. The PauseAction then gets
                // points.max() (24) and a Vec2 of (100, 0).
                actor.worldX = actor.worldX - 35f
                direction = 2
                addCmd(PauseAction(points.max(), Vec2(100, 0), true))
            }
            1 -> {
                // The same placement as case 0, but from the right edge, at stage width. It then
                // moves 35 units to the right and uses points.min() (22) with (-100, 0).
                val p = Vec2(landscapeView.context.stage.width, 0f)
                repeat(5) {
                    val worldPos = Vec2(actor.worldX, actor.worldZ)
                    val v = pathSet.snap(worldPos)
                    actor.worldZ = v.values()[1]
                    actor.screenX = container.globalToLocal(p).values()[0]
                }
                actor.worldX = actor.worldX + 35f
                direction = 1
                addCmd(PauseAction(points.min(), Vec2(-100, 0), true))
            }
            else -> {
                throw Exception("Unknown start type: " + startType)
            }
        }
        addAttachment("sled", "sled", 1f, 1f, 0f, 0f, 0f, -5f, 0f, 0f, false, "pig")
        spineObject.setSlotColorTransform("wite", createColorTransform(1f))
        spineObject.setUseCulling(false)
    }

    override fun walkAnimFor(angle: Float, z: Boolean): String {
        return this.walkAnim
    }


    override fun getTimeScale(track: Int, name: String): Float {
        if (name in walkAnims) return speedFactor
        return super.getTimeScale(track, name)
    }

    companion object
}
