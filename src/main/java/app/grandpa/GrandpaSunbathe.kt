/*
 * Runs grandpa's sunbathing scene and ends it early when a "rain" event arrives. doStart picks one
 * of three spots near node 0 or node 1, moves or walks him there and queues the start animation,
 * then subscribes to rain. Each time the queue empties, onQueueEmpty reads the animation on the
 * first track and picks the next idle or rotation. Once rain was heard or animAngle passes 120, it
 * queues the end animation and the walk home instead. All sunbathe animations play at speedFactor,
 * and the stomach idle and both rotations skip head turns.
 */
package app.grandpa

import action.MoveAction
import action.PauseAction
import action.ResetAction
import action.StopAction
import actions.UnitAction
import stage.Actor
import events.EventBus
import geom.Vec2
import random.WeightedRandom

class GrandpaSunbathe(actor: Actor, i: Int = 0) : OutdoorHomeScene("grandpa_sunbathe", actor, i), EventBus.EventListener {
    private val speedFactor: Float

    private var rainHeard = false
    private val sunbatheAnimations: Array<String> = arrayOf("sunbathe/start", "sunbathe/end", "sunbathe/idle", "sunbathe/idle2", "sunbathe/idle_stomach", "sunbathe/rotation", "sunbathe/rotation2")

    init {
        // For example, a speedScale of 1 gives 0.75, so sunbathing runs at three quarters speed.
        speedFactor = .75f / speedScale
        setWalkAnimSuffix(skinNames().random())
    }

    override fun needsHeadTurn(baseAnim: String): Boolean {
        val dontTurn = listOf(sunbatheAnimations[4], sunbatheAnimations[5], sunbatheAnimations[6])
        if (dontTurn.contains(baseAnim)) return false


        return super.needsHeadTurn(baseAnim)
    }

    override fun rotationAnimFor(baseAnim: String, isTimeRest: Boolean): String? {
        // The end animation gets "rotation/0" only when isTimeRest is true, and no rotation
        // animation otherwise.
        if (baseAnim == sunbatheAnimations[1]) {
            return if (isTimeRest) {
                "rotation/0"
            } else {
                null
            }
        }
        return super.rotationAnimFor(baseAnim, isTimeRest)
    }

    override fun doFinish() {
        super.doFinish()
        // Matches the rain subscription made at the end of doStart.
        scriptQueue.unsubscribe(this)
    }

    override fun onQueueEmpty() {
        val transitionAnims = getTransitionAnims()

        // canIdle is true when the first track shows idle_stomach or rotation, and from those
        // states only idle_stomach or rotation2 may follow.
        val canIdle = listOf(sunbatheAnimations[4], sunbatheAnimations[5]).contains(transitionAnims[0])
        if (rainHeard || animAngle > 120f) {
            if (canIdle) {
                // From those states, rotation2 is queued before the end animation.
                addCmd(UnitAction(sunbatheAnimations[6]))
            }
            addCmd(UnitAction(sunbatheAnimations[1]))
            addCmd(PauseAction(2))
            addCmd(StopAction())
            addCmd(HomeInState())
            addCmd(ResetAction())
        } else {
            if (canIdle) {
                // With weights of 3 to 1, idle_stomach follows about three times in four and
                // rotation2 otherwise.
                var index = WeightedRandom(arrayOf(Pair(3f, 0), Pair(1f, 1))).pick()
                if (index == 0) {
                    addCmd(UnitAction(sunbatheAnimations[4]))
                } else {
                    addCmd(UnitAction(sunbatheAnimations[6]))
                }
            } else {
                // With weights of 2, 2 and 1, idle and idle2 each follow about 40 percent of the
                // time and rotation 20 percent.
                val index = WeightedRandom(arrayOf(Pair(2f, 0), Pair(2f, 1), Pair(1f, 2))).pick()
                when (index) {
                    0 -> addCmd(UnitAction(sunbatheAnimations[2]))
                    1 -> {
                        addCmd(UnitAction(sunbatheAnimations[3]))
                    }
                    else -> {
                        addCmd(UnitAction(sunbatheAnimations[5]))
                    }
                }
            }
        }
    }

    override fun doStart() {
        // shift is 0.4 plus up to 0.2 times a random fraction, and it scales how far from the node
        // the spot lies.
        val shift = .4f + .2f * random.nextFloat()
        val choice = random.nextInt(3)
        val movePos: Vec2
        var node: Int
        when (choice) {
            0 -> {
                node = 0
                val a = nodes.node(0).position
                val b = nodes.node(2).position
                // For example, node 0 at (100, 0), node 2 at (300, 0) and a shift of 0.5 give
                // (-200, 0) times 0.5, an offset of (-50, 0).
                movePos = a.minus(b).times(shift)
            }
            1 -> {
                node = 1
                val a = nodes.node(1).position
                val b = nodes.node(3).position
                movePos = a.minus(b).times(shift)
            }
            else -> {
                node = 0
                movePos = Vec2(50f * shift, 100f)
            }
        }
        if (hasMask(1)) {
            // The offset is passed as a copy, so the move gets its own vector rather than movePos.
            moveToNodeOffsetVec(node, movePos.copy())
            if (node != 0) direction = 1
        } else {
            exitHome()
            // The walk to node 1 passes through node 3 first.
            if (node == 1) addCmd(MoveAction(3, MoveAction.MoveMode.MOVE))
            val moveAction = MoveAction(node, MoveAction.MoveMode.MOVE_OFFSET)
            moveAction.setOffset(movePos.copy())
            addCmd(moveAction)
        }
        addCmd(UnitAction(sunbatheAnimations[0]))
        super.doStart()
        scriptQueue.subscribe("rain", this)
    }

    override fun getTimeScale(trackIndex: Int, anim: String): Float {
        val nonScaleAnims: Array<String>  = sunbatheAnimations
        for (a in nonScaleAnims) {
            if (a == anim) return speedFactor
        }
        return super.getTimeScale(trackIndex, anim)
    }

    /**
     * The untyped callback casts the value to EventMessage and hands it to the typed overload
     * below.
     */
    override fun onEvent(value: Any) = onEvent(value as EventBus.EventMessage)

    private val random: util.Random
        get() = seededRandom

    /** The skins grandpa sunbathes in. */
    private fun skinNames(): Array<String> = nakedSkins

    /** The animations playing, by track. */
    private fun getTransitionAnims(): Array<String> = getTrackNames()

    fun onEvent(event: EventBus.EventMessage) {
        // Only a flag is set; sunbathing ends on the next round of onQueueEmpty.
        if (event.type == "rain") {
            rainHeard = true
        }
    }

    companion object
}
