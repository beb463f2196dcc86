/*
 * Plans an uninterruptible seated spell up front. Each of up to ten rounds picks sitting (.5),
 * scratching (.2) or howling (.2), and then a reset is queued. Finishing always plays getting up.
 */
package app.dog

import action.ResetAction
import kotlin.random.Random
import probability.WeightedChoice
import stage.Actor

class SeatRoutineBehavior(
    actor: Actor,
) : DogFetchBehavior(actor) {
    override fun onQueueEmpty() = Unit

    override fun doStart() {
        setInterruptible(false)
        for (i in 0 until 10) {
            val list = arrayOf(
                .5f to { goSeating() },
                .2f to { goScratching() },
                .2f to { goHowling() },
            )
            WeightedChoice.run(*list)
            // The even stop chance after each round makes a single round the most likely outcome.
            val done = Random.nextFloat() < .5f
            if (done) {
                break
            }
        }

        enqueue(ResetAction())
    }

    private fun goSeating() {
        startAnimation("idle/seat_start")
        // The wait is drawn from 2000 up to just under 5000.
        sleep((random.nextDouble(2.0, 5.0) * 1000).toLong())
    }

    private fun goScratching() {
        startAnimation("idle/scratching_behind_the_ear")
    }

    private fun goHowling() {
        enqueue(HowlEvent(Random.nextInt(1, 3)))
    }

    override fun doFinish() {
        startAnimation("idle/getting_up")
    }
}
