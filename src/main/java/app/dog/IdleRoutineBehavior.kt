/*
 * Runs one uninterruptible idle pass. A coin flip either plays walk/start followed by peeing or
 * shaking off, with equal weight, or hands over to a SeatRoutineBehavior child. Both paths then
 * queue a ResetAction.
 */
package app.dog

import action.ResetAction
import kotlin.random.Random
import probability.WeightedChoice
import stage.Actor

class IdleRoutineBehavior(
    actor: Actor,
) : DogFetchBehavior(actor) {
    override fun onQueueEmpty() = Unit

    override fun doStart() {
        setInterruptible(false)

        // A fair coin: for example, nextFloat .3 takes the walk-start path.
        if (Random.nextFloat() < .5f) {
            playWalkStartCue()
            queueFinish()
            return
        }

        playCheckInRoutine()
        queueFinish()
    }

    private fun queueFinish() {
        enqueue(ResetAction())
    }

    private fun playCheckInRoutine() {
        scheduleSeatRoutine()
    }

    private fun playWalkStartCue() {
        startAnimation("walk/start")
        val list = arrayOf(
            .5f to { goPeeing() },
            .5f to { shakingOff() },
        )
        WeightedChoice.run(*list)
    }

    private fun goPeeing() {
        startAnimation("idle/peeing")
    }

    private fun shakingOff() {
        startAnimation("idle/shakes_off")
    }

    private fun scheduleSeatRoutine() {
        val t = SeatRoutineBehavior(requireActor())
        runChild(t)
    }

}
