/*
 * Drives grandpa's ice-skating scene. doStart either walks him to node 18 and queues the start
 * animation, or, when currentAction is "jump", places him straight beside node 18 and starts
 * lastochka partway through. Each time the command queue empties, onQueueEmpty queues another
 * random figure. Once jumpEnabled is set or animAngle passes 180, it queues the finish animation
 * and the walk home instead. Every figure runs as a SkatingAction on track 0, at the speedFactor
 * rate that getTimeScale returns.
 */
package app.grandpa

import action.MoveAction
import action.ResetAction
import action.SceneAction
import action.StopAction
import stage.Actor
import behavior.Mood

class GrandpaIceSkating(actor: Actor, private val mood: Mood, i: Int = 0) : OutdoorHomeScene("grandpa_ice_skating", actor, i) {
    private val speedFactor: Float

    private val skatingAnimations: Array<String> = arrayOf("skates/start", "skates/finish", "skates/skating", "skates/skating2", "skates/toe_loop", "skates/lastochka")

    private var currentAction: String? = null
    private var jumpEnabled = false

    init {
        // speedFactor is the inverse of speedScale, so a speedScale of 2 plays the skating
        // animations at half speed.
        speedFactor = 1 / speedScale
        setWalkAnimSuffix("sport2")
    }

    override fun setCurrentState(v: SceneAction) {
        // Culling is switched back on for each new state, and SkatingAction.start switches it off,
        // so it stays off only while a skating animation plays.
        spineObject.useCulling = true
        super.setCurrentState(v)
    }

    override fun onQueueEmpty() {
        if (jumpEnabled || animAngle > 180f) {
            addCmd(SkatingAction(1))
            addCmd(MoveAction(2, MoveAction.MoveMode.MOVE))
            addCmd(StopAction())
            addCmd(HomeInState())
            addCmd(ResetAction())
        } else {
            // Indexes 0 and 1 hold start and finish, so a figure is drawn starting from index 2.
            addCmd(SkatingAction(seededRandom.nextInt(2, 6)))
        }
    }

    override fun doStart() {
        if (currentAction == "jump") {
            super.doStart()
            clearAllTracks()
            spineObject.skeleton.setSkin("sport2")
            spineObject.skeleton.setToSetupPose()
            setNakedColor(true)
            val pos = nodes.node(18).position
            actor.worldX = pos.getData()[0] + 80f
            actor.worldZ = pos.getData()[1] + 50f
            val skate = playAnimationDefault(0, skatingAnimations[5], false)
            spineObject.useCulling = false
            direction = 1
            // 220 frames at 30 per second is about 7.33 seconds, so the jump resumes mid-animation
            // instead of at its first frame.
            checkNotNull(skate).setTrackTime(220 / 30f)

        } else {
            if (hasMask(1)) {
                moveToNode(18)
            } else {
                exitHome()
                val a = MoveAction(3, MoveAction.MoveMode.MOVE)
                addCmd(a)
                addCmd(MoveAction(18, MoveAction.MoveMode.MOVE))
            }
            // In this branch the commands are queued before super.doStart, while the jump branch
            // calls super.doStart first.
            addCmd(SkatingAction(0))
            super.doStart()
        }
    }

    override fun getTimeScale(trackIndex: Int, anim: String): Float {
        if (skatingAnimations.contains(anim)) return speedFactor
        return super.getTimeScale(trackIndex, anim)
    }

    fun setCurrentAction(value: String?) {
        currentAction = value
    }

    inner class SkatingAction(private val index: Int) : SceneAction() {
        override fun getName(): String = "action(" + index + ")"

        override fun start() {
            playAnimationDefault(0, skatingAnimations[index], false)
            spineObject.useCulling = false
            direction = 1
        }

        override fun update(dt: Float) {
            waitTrackEnd(0, dt)
        }
    }

    companion object
}
