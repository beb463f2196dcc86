package app.dog

import action.GaitAction
import action.MoveAction
import action.ResetAction
import action.SceneAction
import app.character.HouseOwner
import events.EventBus
import geom.Vec2
import stage.Actor
import time.Clock

/**
 * The dog's visit to an owner on the bench. It asks the owner's bench scene (an
 * interaction_request on the bus, with this script as sender); when the answer is yes it walks up
 * to the owner and is petted, otherwise, or when no answer comes within a while, it leaves it. The
 * time of the visit is kept on the dog, so it does not come again at once.
 */
open class HouseActor(
    actor: Actor,
    /** The owner visited; ScriptBase.owner is the village. */
    val houseOwner: HouseOwner,
) : DogFetchBehavior(actor) {
    private var answer: EventBus.EventMessage? = null

    override fun doStart() {
        super.doStart()
        enqueue(AskAction())
    }

    override fun doPlay() {
        super.doPlay()
        // Subscribed at play, before the ask goes out on the first update, so the reply is not
        // missed.
        scriptQueue.subscribe(RESPONSE, this)
    }

    override fun doFinish() {
        super.doFinish()
        // The time is stored on the dog whenever the visit finishes, whether it was petted,
        // refused or timed out.
        getDogActor().timeMs = Clock.currentTimeMs()
    }

    override fun handleFetchEvent(event: EventBus.EventMessage) {
        if (event.name == RESPONSE) {
            // Kept for AskAction to read, and not passed on.
            answer = event
            return
        }
        super.handleFetchEvent(event)
    }

    /** Walks up beside the owner, plays the petting, then walks back to its place. */
    private fun comeUp(owner: Actor?) {
        // The place is taken when comeUp runs, so the dog returns to where it asked from.
        val place = Vec2(actor.worldX, actor.worldZ)
        if (owner != null) {
            // The dog stands on its own side of the owner, PET_DISTANCE away: a dog at x 100 and
            // an owner at 300 put it at 230.
            val side = if (actor.worldX < owner.worldX) -1 else 1
            enqueue(GaitAction("walk"))
            enqueue(MoveAction(Vec2(owner.worldX + side * PET_DISTANCE, owner.worldZ)))
        }
        enqueue(ActionEvent(if (houseOwner == HouseOwner.GRANDPA) PET_GRANDPA else PET_GRANDMA))
        enqueue(MoveAction(place))
    }

    /** Asks on the first frame (once the script listens) and waits for the answer. */
    private inner class AskAction : SceneAction() {
        private var asked = false
        private var waitedMs = 0f

        override fun getName(): String = "ask(${houseOwner.name.lowercase()})"

        override fun start() {
            // Clears any answer left over, so only a reply to this ask counts.
            answer = null
        }

        override fun update(dt: Float) {
            if (!asked) {
                asked = true
                scriptQueue.post(EventBus.EventMessage(REQUEST, this@HouseActor))
            }
            waitedMs += dt * 1000f
            val reply = answer
            // Waits up to ANSWER_WAIT_MS (3 s), summed from frame times.
            if (reply == null && waitedMs < ANSWER_WAIT_MS) return
            finish()
            // Only a value of 1 means yes. The steps of comeUp are queued ahead of the reset.
            if (reply != null && reply.value == 1) comeUp(reply.sender?.actor)
            enqueue(ResetAction())
        }
    }

    companion object {
        const val REQUEST = "interaction_request"
        const val RESPONSE = "interaction_response"
        private const val ANSWER_WAIT_MS = 3000f
        private const val PET_DISTANCE = 70f

        /** Indices of the petting animations in DogActor.getAnimations(). */
        private const val PET_GRANDPA = 16
        private const val PET_GRANDMA = 17
    }
}
