package app.pet.idle

import action.ResetAction
import action.SceneAction
import events.EventBus
import kotlin.random.Random
import stage.Actor
import text.IndexedNames
import util.MathUtils.pick

/**
 * The cat by grandpa's fishing spot: it sits and watches. Once grandpa has landed a fish it goes
 * for it and is caught at it (busted), which ends its stay; it also gets up and leaves when grandpa
 * stops fishing or after a while. While he sleeps it asks him once for company, naming itself.
 */
class FishingBehavior(actor: Actor) : CatScript(actor), InteractionRequester {
    companion object {
        private val watchAnims = IndexedNames.generate("sit/idle_", 5, 1)

        /** The most rounds of watching before the cat leaves on its own. */
        private const val MAX_ROUNDS = 10
    }

    private var rounds = 0
    private var asked = false

    override fun doStart() {
        // The cat does not disappear when the script finishes.
        setDisappearOnFinish(false)
        addCmd(ChangePoseTask(Pose.SIT))
    }

    override fun onQueueEmpty() {
        when {
            // A landed fish takes precedence over the other checks.
            scriptQueue.isRunning("fishing_success") -> {
                addCmd(ChangePoseTask(Pose.STAND))
                addPlayAnimationDefault("scene/fisher/fishing_busted")
                addCmd(ResetAction())
            }
            // rounds counts only while fishing runs. After 10 watch rounds, the next empty queue
            // leaves.
            !scriptQueue.isRunning("fishing") || rounds++ >= MAX_ROUNDS -> {
                addCmd(ChangePoseTask(Pose.STAND))
                addCmd(ResetAction())
            }
            else -> {
                // Asks at most once per stay.
                if (!asked && scriptQueue.isRunning("fishing_sleep")) addCmd(AskAction())
                addPlayAnimationDefault(watchAnims.pick())
                // Pauses for 0 to 3 s between watches.
                addWait((Random.nextFloat() * 3000).toLong())
            }
        }
    }

    /** Asks the sleeping grandpa for company, as the dog asks the bench's owner. */
    private inner class AskAction : SceneAction() {
        override fun getName(): String = "ask(grandpa)"

        override fun start() {
            // Set at once, so later rounds do not ask again, even before an answer comes.
            asked = true
            scriptQueue.post(EventBus.EventMessage("interaction_request", this@FishingBehavior))
            finish()
        }
    }
}
