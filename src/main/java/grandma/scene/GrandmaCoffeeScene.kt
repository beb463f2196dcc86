/*
 * Runs a grandma scene in which she walks to a spot near node 34 holding a coffee cup, drinks in a
 * loop, and leaves when rain comes or elapsedTime passes 180. doStart queues skin setup, the walk
 * and the opening CoffeeAction, and onQueueEmpty keeps adding idle CoffeeActions or the ending
 * sequence. The cup is handled twice: a hand item toggled by setCupVisible from
 * CoffeeAction.start, and a cup skeleton loaded in onStarted and disposed in doFinish. Rain and
 * tractor disappearance arrive as scriptQueue events.
 */
package grandma.scene

import action.MoveAction
import action.PauseAction
import action.ResetAction
import action.RunAnimAction
import action.SceneAction
import action.StopAction
import stage.Actor
import app.character.TurnableCharacter
import events.EventBus.EventListener
import events.EventBus.EventMessage
import geom.Vec2

class GrandmaCoffeeScene(
    actor: Actor,
    mask: Int = 0
) : GrandmaSceneBase("grandma_coffee", actor, mask), EventListener {
    /**
     * Indexed by CoffeeAction.actionIndex: 0 starts, 1 ends, 2 idles; all three use the coffee
     * time scale.
     */
    private val coffeeAnims: Array<String> = arrayOf("coffee/start", "coffee/end", "coffee/idle")
    /**
     * Tracks whether the hand item is attached, so setCupVisible attaches or removes it only on a
     * change.
     */
    private var cupVisible: Boolean = false

    private lateinit var cupActor: Actor
    private var raining: Boolean = false

    init {
        // With walk mode 1 set in doStart, walk clips are scaled by this: a clip at scale 1 plays
        // at 0.65.
        this.walkSpeed = 0.65f
        this.isGrounded = false
        this.nearbyActors.add(this.village.grandpa)
    }

    private fun isCoffeeAction(action: SceneAction): Boolean = action is CoffeeAction

    private fun setCupVisible(visible: Boolean) {
        if (visible == this.cupVisible) {
            return
        }
        this.cupVisible = visible
        if (this.cupVisible) {
            this.attachItemToHand2(
                0, 0, "cup", null, 1f, 1f, Vec2(10f, 0f), Vec2(0.0f), 0f, 0f
            )
        } else {
            this.removeItem("cup")
        }
    }

    override fun doStart() {
        this.direction = 1
        val action = SkinSetupAction()
        this.addCmd(action)
        this.scriptQueue.post(EventMessage("grandma_coffee", this, sticky = true))
        val offset = this.village.placement.getX(this.actor)
        val mark = Vec2(offset, 65f)
        // With hasMask(1) she is placed directly and no CoffeeAction(0) is queued; otherwise she
        // walks there slowly and starts with coffee/start.
        if (this.hasMask(1)) {
            this.moveToNodeOffsetVec(34, mark)
        } else {
            this.setWalkMode(1)
            MoveAction(34, MoveAction.MoveMode.MOVE_OFFSET_EXACT).also {
                it.setOffset(mark)
            }.also {
                this.addCmd(it)
            }
            val coffeeStart = CoffeeAction(0)
            this.addCmd(coffeeStart)
        }
        // The cup is shown in both branches before super.doStart.
        this.setCupVisible(true)
        super.doStart()
        val queue = this.scriptQueue
        queue.subscribe("rain", this)
        queue.subscribe("disappear", this)
    }

    override fun onQueueEmpty() {
        // Idles while there is no rain and no timeout; exactly 180 still idles. Otherwise: end
        // clip with the cup shown, pause 2, stop, go home, reset.
        if (!this.raining && this.elapsedTime <= 180f) {
            this.addCmd(CoffeeAction(2))
            return
        }

        this.addCmd(CoffeeAction(1))
        val cmdLoop = 2
        val cmd = PauseAction(cmdLoop)
        this.addCmd(cmd)
        this.addCmd(StopAction())
        this.addCmd(HomeInState())
        this.addCmd(ResetAction())
    }

    override fun onEvent(e: Any) {
        handleEvent(e as EventMessage)
    }

    fun handleEvent(event: EventMessage) {
        when (event.name) {
            "rain" -> {
                this.raining = true
                // Removes every queued CoffeeAction, start and end included, then runs; the
                // emptied queue later picks the ending sequence.
                this.removeCmd { isCoffeeAction(it) }
                this.addCmd(RunAnimAction("run"))
            }

            "disappear" -> {
                val sender = checkNotNull(event.sender)
                if (sender.actor.name == "tractor") {
                    // Clears the head target only if it is this tractor; the scene does not
                    // subscribe to appear.
                    if (targetActor == sender.actor) {
                        this.setHeadVariation(TurnableCharacter.HeadMode.RANDOM)
                    }
                }
            }
        }
    }

    override fun onStarted() {
        super.onStarted()
        // The hook runs as the scene starts, so the cup skeleton is loaded once and disposed when
        // the scene finishes.
        this.cupActor = loadSkeleton("cup", "animation", 1f) {
            this.playCupIdle(it)
        }
    }

    override fun rotationAnimFor(walkAnim: String, noFlip: Boolean): String? = when (walkAnim) {
        this.coffeeAnims[1] -> if (noFlip) "rotation/0" else null
        else -> super.rotationAnimFor(walkAnim, noFlip)
    }

    /**
     * Leaving coffee/end blends over 0.25; leaving coffee/start cuts with no blend.
     */
    override fun getMixDuration(cur: String, next: String): Float = when (cur) {
        this.coffeeAnims[1] -> 0.25f
        this.coffeeAnims[0] -> 0f
        else -> super.getMixDuration(cur, next)
    }

    override fun getTimeScale(trackIndex: Int, name: String): Float =
        if (name in this.coffeeAnims) 1f / this.speedScale else super.getTimeScale(
            trackIndex,
            name
        )

    /**
     * cupActor is lateinit, so finishing relies on onStarted having loaded it; reading it before
     * then throws.
     */
    override fun doFinish() {
        super.doFinish()
        this@GrandmaCoffeeScene.cupActor.dispose()
        this@GrandmaCoffeeScene.removeItem("cup")
        val queue = this.scriptQueue
        queue.unsubscribe(this)
        queue.removeSticky("grandma_coffee")
    }

    private fun playCupIdle(cup: Actor) {
        // Loops the clip named animation on track 0 of the loaded cup skeleton.
        cup.spine.setAnimation(0, "animation", true)
    }

    inner class CoffeeAction(
        private val actionIndex: Int
    ) : SceneAction() {
        override fun getName(): String = "action"

        override fun update(dt: Float) {
            separateNearbyActors(dt)
            updateTrack(0, dt)
        }

        /**
         * Idle hides the cup, ending shows it again, and starting leaves it as doStart set it; the
         * chosen clip plays once on track 0.
         */
        override fun start() {
            val animName: String
            if (actionIndex == 2) {
                setCupVisible(false)
            } else if (actionIndex == 1) {
                setCupVisible(true)
            }
            animName = coffeeAnims[actionIndex]
            playAnimation(0, animName, false)
        }
    }

    companion object {
    }
}
