/*
 * Runs a grandma scene in which she walks to a spot near node 34, sits on a bench, idles, trades
 * interactions with other actors, and leaves when rain comes or time runs out. Work goes through a
 * command queue. doStart queues skin setup, the walk and the sit-down. onQueueEmpty then refills
 * the queue with idle BenchActions or, once raining is set or elapsedTime passes 180, with an
 * ending sequence that takes her home. Events from scriptQueue arrive through onEvent; each idle
 * BenchAction may post an interaction_request, whose answers set scriptHandle, which onQueueEmpty
 * cancels.
 */
package grandma.scene

import action.MoveAction
import action.PauseAction
import action.ResetAction
import action.RunAnimAction
import action.SceneAction
import action.StopAction
import stage.Actor
import app.character.HouseOwner
import app.character.TurnableCharacter
import debug.LogFlags
import app.dog.HouseActor
import events.EventBus.EventListener
import events.EventBus.EventMessage
import geom.Vec2
import app.grandpa.ArtistActor
import app.grandpa.GrandpaBenchScene
import app.interaction.ActionState
import app.interaction.BarkState
import app.interaction.IdleState
import app.dog.DogActor
import rs.core.log
import rs.lib.mp.gl.actor.BaseActor

class GrandmaBenchScene(
    actor: Actor,
    state: Int,
    mask: Int = 0
) : GrandmaSceneBase("grandma_bench", actor, mask), EventListener {
    /**
     * Indexed by BenchAction.actionIndex: 0 sits down, 1 gets up, 2 idles. Entries 0 and 2 count
     * as sitting in lookAtIfOnBench, and every entry gets the bench time scale and no head turn.
     */
    private val benchAnims: Array<String> = arrayOf(
        "bench/start",
        "bench/end",
        "bench/idle",
        "bench/wake_up_grandpa",
        "bench/wake_up_grandpa2",
        "bench/wake_up_grandpa3",
        "bench/wake_up_grandpa4",
        "monalisa/start",
        "monalisa/idle",
        "monalisa/reaction",
        "bench/sleep_start",
        "bench/sleep_idle",
        "bench/sleep_finish",
        "bench/pet_dog"
    )
    /**
     * Fixed at construction; only 0 lets idle actions be queued and lets canInteract accept.
     */
    private val benchState: Int

    /**
     * Set by a rain event and never cleared here, so after rain every emptied queue leads to the
     * ending sequence.
     */
    private var raining: Boolean = false
    /**
     * Incremented on each accepted response from GrandpaBenchScene; idle actions stop posting
     * requests once it reaches 2.
     */
    private var interactionCount: Int = 0

    /** What a request for an interaction carries: how many were accepted so far. */
    private val parentCount: Int
        get() = interactionCount

    init {
        benchState = state
        this.isGrounded = false
        this.nearbyActors.add(this.village.grandpa)
    }

    /**
     * Order matters: the skin is set before any movement, and BenchAction(0) is queued after the
     * walk so she sits down only after it.
     */
    override fun doStart() {
        this.direction = 1
        val skinAction = SkinSetupAction()
        this.addCmd(skinAction)
        val offset = this.village.placement.getX(this.actor)
        val mark = Vec2(offset, 65f)
        // When hasMask(1) holds she is placed by moveToNodeOffsetVec; otherwise she walks in walk
        // mode 2 with a MoveAction to node 34 at offset (placement x, 65).
        if (this.hasMask(1)) {
            this.moveToNodeOffsetVec(34, mark)
        } else {
            this.setWalkMode(2)
            MoveAction(34, MoveAction.MoveMode.MOVE_OFFSET_EXACT).also {
                it.setOffset(mark)
            }.also {
                this.addCmd(it)
            }
        }
        val cmd = BenchAction(0)
        this.addCmd(cmd)
        val queue = this.scriptQueue
        queue.subscribe("rain", this)
        queue.subscribe("appear", this)
        queue.subscribe("disappear", this)
        queue.subscribe("dog_bark", this)
        queue.subscribe("beware_road", this)
        queue.subscribe("interaction_request", this)
        queue.subscribe("interaction_response", this)
        // Registers grandpa at distance 100; onApproach handles him by looking at him while she is
        // seated.
        this.addApproach(ApproachData("grandpa", distance = 100f))
        // Sticky, so listeners that subscribe later still receive the "grandma_bench" presence
        // message. doFinish clears it.
        this.scriptQueue.post(EventMessage("grandma_bench", this, sticky = true))
    }

    /**
     * Runs when queued commands run out. Any interaction state from the last response ends here,
     * so each lasts at most until the queue next empties.
     */
    override fun onQueueEmpty() {
        val currentPermission = this.scriptHandle
        if (currentPermission != null) {
            currentPermission.cancel()
        }
        this.scriptHandle = null
        // Ending sequence: stand up (index 1), pause 2, stop, go home, reset. At elapsedTime
        // exactly 180 she still idles; above it she leaves.
        if (this.raining || this.elapsedTime > 180f) {
            this.addCmd(BenchAction(1))
            val cmdLoop = 2
            val cmd = PauseAction(cmdLoop)
            this.addCmd(cmd)
            this.addCmd(StopAction())
            this.addCmd(HomeInState())
            this.addCmd(ResetAction())
        } else {
            // Only benchState 0 queues another idle; with any other value and no rain or timeout
            // nothing is added.
            if (this.benchState == 0) {
                val cmd = BenchAction(2)
                this.addCmd(cmd)
            }
        }
    }

    override fun onEvent(e: Any) {
        handleEvent(e as EventMessage)
    }

    /**
     * Dispatches on event.name; the dog_bark and beware_road case sets target, and the final step
     * makes her look at it while seated.
     */
    fun handleEvent(event: EventMessage) {
        if (LogFlags.debug && (isVerbose || this.actorView.isDebug())) {
            log("===" + this.actor.name + ".onEvent(" + event.name + ")")
        }
        var target: BaseActor? = null
        when (event.name) {
            "rain" -> {
                this.raining = true
                // Drops queued idle actions so she runs at once; when the queue empties, raining
                // selects the ending sequence.
                this.removeCmd { isIdleBenchAction(it) }
                this.addCmd(RunAnimAction("run"))
            }


            "interaction_request" -> {
                // Grandpa in his ArtistActor state is accepted with 1 without canInteract. Houses
                // owned by grandma and the dog get 1 or 0 from canInteract; other senders get no
                // response.
                val sender = checkNotNull(event.sender)
                checkNotNull(sender.actor.script)
                if (sender.actor == this.village.grandpa) {
                    val grandpa = this.village.grandpa
                    if (grandpa.script is ArtistActor) {
                        this.scriptQueue.post(
                            EventMessage("interaction_response", this, 1)
                        )
                        return
                    }
                }
                if (sender is HouseActor) {
                    if (sender.houseOwner == HouseOwner.GRANDMA) {
                        val result = if (this.canInteract()) 1 else 0
                        this.scriptQueue.post(
                            EventMessage("interaction_response", this, result)
                        )
                        return
                    }
                }
                if (sender is DogActor) {
                    val result = if (this.canInteract()) 1 else 0
                    this.scriptQueue.post(
                        EventMessage("interaction_response", this, result)
                    )
                    return
                }
            }

            "interaction_response" -> {

                val sender = checkNotNull(event.sender)
                // Only a value-1 response from GrandpaBenchScene counts; a random 0 or 1 then
                // picks BarkState or IdleState in mode BOTH, kept as scriptHandle until the next
                // empty queue.
                if (sender is GrandpaBenchScene) {
                    if (event.value == 1) {
                        interactionCount++
                        val h = this.seededRandom.nextInt(2)
                        this.scriptHandle = if (h == 0) {
                            BarkState(sender, this, ActionState.Mode.BOTH)
                        } else {
                            IdleState(sender, this, ActionState.Mode.BOTH)
                        }
                    }
                }
            }


            "dog_bark", "beware_road" -> {
                // The sender's actor becomes the head target applied after the when.
                val sender = event.sender
                if (sender != null) {
                    target = sender.actor
                }
                if (target == null) {
                    throw IllegalStateException("Required value was null.")
                }
            }

            "appear" -> {
                val sender = checkNotNull(event.sender)
                val tractor: BaseActor = sender.actor
                // Only the tractor is followed with her head; other appearing actors are ignored.
                if (tractor.name == "tractor") {
                    this.setHeadVariation(TurnableCharacter.HeadMode.TARGET, tractor)
                }
            }

            "disappear" -> {
                val sender = checkNotNull(event.sender)
                val tractor: BaseActor = sender.actor
                if (tractor.name == "tractor") {
                    // Resets the head to random only while she still tracks this tractor, so
                    // another target is kept.
                    if (targetActor == tractor) {
                        this.setHeadVariation(TurnableCharacter.HeadMode.RANDOM)
                    }
                }
            }
        }
        target?.let {
            this.lookAtIfOnBench(it)
        }
    }

    /**
     * Compares track 0's current name with bench/start and bench/idle; standing up, sleeping or
     * other clips leave the head alone.
     */
    private fun lookAtIfOnBench(target: BaseActor) {
        val sittingAnims = listOf(this.benchAnims[0], this.benchAnims[2])
        if (sittingAnims.contains(this.getTrackNames()[0])) {
            this.setHeadVariation(TurnableCharacter.HeadMode.TARGET, target, 8000)
        }
    }

    override fun onApproach(data: ApproachData) {
        val approached = data.cachedActor
        checkNotNull(approached)
        if (approached.name == "grandpa") {
            this.lookAtIfOnBench(approached)
        }
    }

    /**
     * Sitting down and standing up turn through rotation/0 when noFlip is set and use no rotation
     * otherwise.
     */
    override fun rotationAnimFor(walkAnim: String, noFlip: Boolean): String? = when (walkAnim) {
        this.benchAnims[0], this.benchAnims[1] -> if (noFlip) "rotation/0" else null
        else -> super.rotationAnimFor(walkAnim, noFlip)
    }

    override fun getMixDuration(cur: String, next: String): Float = when (cur) {
        this.benchAnims[1] -> 0.25f
        else -> super.getMixDuration(cur, next)
    }

    /**
     * Bench clips play at 1 / speedScale, for example 0.5 when speedScale is 2.
     */
    override fun getTimeScale(trackIndex: Int, name: String): Float =
        if (name in this.benchAnims) 1f / this.speedScale else super.getTimeScale(trackIndex, name)

    override fun needsHeadTurn(baseAnim: String): Boolean {
        if (baseAnim in this.benchAnims) {
            return false
        }
        return super.needsHeadTurn(baseAnim)
    }

    /**
     * Accepts only in benchState 0, before any rain, and while no interaction state is running.
     */
    private fun canInteract(): Boolean = this.benchState == 0 && !this.raining && this.scriptHandle == null

    /**
     * Unsubscribing and clearing the sticky presence message keep later listeners from seeing a
     * finished scene.
     */
    override fun doFinish() {
        super.doFinish()
        val queue = this.scriptQueue
        queue.unsubscribe(this)
        queue.removeSticky("grandma_bench")
    }

    /**
     * Matches idle actions only, so a queued sit-down or stand-up survives the rain removal.
     */
    private fun isIdleBenchAction(cmd: SceneAction): Boolean = cmd is BenchAction && cmd.actionIndex == 2

    inner class BenchAction(
        val actionIndex: Int
    ) : SceneAction() {
        override fun getName(): String = "action"

        override fun update(dt: Float) {
            separateNearbyActors(dt)
            updateTrack(0, dt)
        }

        override fun start() {
            playAnimation(0, benchAnims[actionIndex], false)
            // Idle actions ask while fewer than 2 were accepted and carry the count: the first
            // request sends 0, one after a single success sends 1.
            if (actionIndex == 2 && interactionCount < 2) {
                scriptQueue.post(
                    EventMessage(
                        "interaction_request", this@GrandmaBenchScene, parentCount
                    )
                )
            }
        }
    }

    companion object {
    }
}
