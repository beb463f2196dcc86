/*
 * Keeps a lying cat busy. Each time the queue empties, it queues one or more rounds of resting
 * idles or back-lying scratch requests, each of which sets its lie pose first, and it always ends
 * with a reset.
 */
package app.pet.idle

import action.ResetAction
import kotlin.random.Random
import stage.Actor
import text.IndexedNames
import util.MathUtils.pick
import util.MathUtils.runParallel

class LieBehavior(actor: Actor) : CatScript(actor) {
    companion object {
        private val restIdleAnims = IndexedNames.generate("lie/rest/idle_", 4, 1)
    }

    override fun onQueueEmpty() {
        // A further round follows with 20% odds, up to ten; the reset after the loop covers the
        // case where all ten rounds run.
        repeat(10) {
            runParallel(
                0.5f to this::addRest,
                0.2f to this::addBack
            )
            if (Random.nextFloat() < 0.8f) {
                addCmd(ResetAction())
                return
            }
        }
        addCmd(ResetAction())
    }

    override fun doStart() {
        setDisappearOnFinish(false)
    }

    private fun addRest() {
        addCmd(ChangePoseTask(Pose.LIE_REST))
        playRestIdles()
    }

    private fun playRestIdles() {
        repeat(10) {
            addPlayAnimationDefault(restIdleAnims.pick())
            if (Random.nextFloat() < 0.8f) {
                return
            }
        }
    }

    private fun addBack() {
        addCmd(ChangePoseTask(Pose.LIE_BACK))
        repeat(10) {
            playAskingScratch()
            // Each further scratch request follows with 50% odds.
            if (Random.nextFloat() > 0.5f) {
                return
            }
        }
    }

    private fun playAskingScratch() {
        addPlayAnimationDefault("lie/back/asking_scratch")
    }
}
