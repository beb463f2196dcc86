/*
 * Plays a sitting session that doStart queues entirely up front, so onQueueEmpty adds nothing.
 * Each round sets the sit pose and picks an idle, a front lick or a back lick. The session then
 * queues a return to the pose held at start and a reset, and doFinish writes that pose back to the
 * shared cat state.
 */
package app.pet.idle

import action.ResetAction
import kotlin.random.Random
import stage.Actor
import text.IndexedNames
import util.MathUtils.pick
import util.MathUtils.runParallel

class SitBehavior(actor: Actor) : CatScript(actor) {
    companion object {
        private val sitIdleAnims = IndexedNames.generate("sit/idle_", 5, 1)
        private val tracksPath = "sit/tracks"
        private val headTrackPath = "$tracksPath/head"
        private val tailTrackPath = "$tracksPath/tail"
    }

    private lateinit var startPose: Pose

    override fun onQueueEmpty() {
    }

    override fun doStart() {
        setDisappearOnFinish(false)
        startPose = village().cat.pose
        // Each round ends the session with 80% odds; after ten rounds, the same restore and reset
        // follow below.
        repeat(10) {
            addCmd(ChangePoseTask(Pose.SIT))
            runParallel(
                0.5f to this::addSitIdle,
                0.1f to this::addSitLickFront,
                0.1f to this::addSitLickBack
            )
            if (Random.nextFloat() < 0.8f) {
                addCmd(ChangePoseTask(startPose))
                addCmd(ResetAction())
                return
            }
        }
        addCmd(ChangePoseTask(startPose))
        addCmd(ResetAction())
    }

    override fun doFinish() {
        village().cat.pose = startPose
    }

    private fun addSitLickFront() {
        addPlayAnimationDefault("sit/lick_front_start")
        // One to ten loops play, and the end animation is queued exactly once on either exit.
        repeat(10) {
            addPlayAnimationDefault("sit/lick_front_loop")
            if (Random.nextFloat() < 0.8f) {
                addPlayAnimationDefault("sit/lick_front_end")
                return
            }
        }
        addPlayAnimationDefault("sit/lick_front_end")
    }


    private fun addSitLickBack() {
        addPlayAnimationDefault("sit/lick_back_start")

        for (i in 0 until 10) {
            addPlayAnimationDefault("sit/lick_back_loop")
            if (Random.nextFloat() < 0.8f) {
                break
            }
        }

        // Half the time the cat falls over: the end animation is skipped, and its pose becomes
        // STAND when the callback runs.
        if (Random.nextFloat() < 0.5f) {
            addPlayAnimationDefault("sit/lick_back_fall")
            addCallback {
                village().cat.pose = Pose.STAND
            }
            return
        }

        addPlayAnimationDefault("sit/lick_back_end")
    }

    private fun addSitIdle() {
        val r = Random
        repeat(10) {
            addPlayAnimationDefault(sitIdleAnims.pick())
            val idleTime = 5000
            // Waits a random length from 0 up to just under 5000.
            addWait((idleTime * r.nextFloat()).toLong())
            if (r.nextFloat() < 0.5f) {
                return
            }
        }
    }
}
