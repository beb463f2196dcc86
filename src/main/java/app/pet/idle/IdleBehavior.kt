/*
 * Chooses what a cat does while idle. doStart remembers the current pose. For a standing cat with
 * randomise on, it queues a short run of tail, look or sniff animations half the time; otherwise
 * it hands over to a sitting or lying script. Each time the queue runs dry, the script either
 * restores the remembered pose and resets, or starts sitting or lying again.
 */
package app.pet.idle

import action.ResetAction
import kotlin.random.Random
import stage.Actor
import util.MathUtils.runParallel

class IdleBehavior(actor: Actor) : CatScript(actor) {
    private var randomise = true
    private lateinit var startPose: Pose

    /**
     * With false, doStart always goes straight to sitting or lying.
     */
    fun setRandomise(value: Boolean) {
        this.randomise = value
    }

    override fun onQueueEmpty() {
        val r = Random.nextFloat()
        if (r < 0.5f) {
            // startPose is only assigned in doStart, so this path relies on doStart having run
            // first or the lateinit read throws.
            resetPose()
        } else {
            chooseLieOrSit()
        }
    }

    override fun doStart() {
        setDisappearOnFinish(false)
        startPose = village().cat.pose

        if (randomise && startPose == Pose.STAND) {
            // sometimes do idle
            val r = Random.nextFloat()
            // When this misses, nothing is queued here, so onQueueEmpty picks the next step.
            if (r < 0.5f) {
                playIdleSequence()
            }
        } else {
            chooseLieOrSit()
        }
    }


    private fun resetPose() {
        addCmd(ChangePoseTask(startPose))
        addCmd(ResetAction())
    }

    private fun addIdle() {
        // Always queues one tail animation; each further one follows with 10% odds, capped at ten.
        repeat(10) {
            addPlayAnimationDefault("walk/tracks/tail")
            if (Random.nextFloat() < 0.9f) {
                return
            }
        }
    }

    private fun addLookAround() {
        addPlayAnimationDefault("walk/tracks/look_around")
    }

    private fun addLookFace() {
        addPlayAnimationDefault("walk/tracks/look_face")
    }

    private fun chooseLieOrSit() {
        // pick sitting or lying with equal weight
        run {
            runParallel(
                0.5f to this::randomiseSit,
                0.5f to this::randomiseLie
            )
        }
    }

    private fun addSniff() {
        // Works like addIdle, but a second sniff has only 1% odds.
        repeat(10) {
            addPlayAnimationDefault("walk/tracks/sniff")
            if (Random.nextFloat() < 0.99f) {
                return
            }
        }
    }

    private fun randomiseSit() {
        addScript(SitBehavior(actorView))
    }

    private fun randomiseLie() {
        addScript(LieBehavior(actorView))
    }

    private fun playIdleSequence() {
        // Each round queues one weighted choice; a further round follows with 20% odds, up to ten
        // rounds.
        repeat(10) {
            runParallel(
                0.2f to this::addIdle,
                0.2f to this::addLookFace,
                0.2f to this::addLookAround,
                0.2f to this::addSniff
            )
            if (Random.nextFloat() < 0.8f) {
                return
            }
        }
    }

    companion object
}
