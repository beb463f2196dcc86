/*
 * Sits the dog down to listen while the world's music_play flag is set. It starts seated and with
 * the head overlays off. Each time the queue empties, it either waits 0 to 5000 and howls, or,
 * once the music stops, gets up and resets.
 */
package app.dog

import action.ResetAction
import kotlin.random.nextLong
import stage.Actor

class MusicListenBehavior(
    actor: Actor,
) : DogFetchBehavior(actor) {
    init {
        setInterruptible(false)
    }

    override fun onQueueEmpty() {
        val hasMusic = world.hasFlag("music_play")

        if (hasMusic) {
            sleep(random.nextLong(LongRange(0L, 5000L)))
            enqueue(HowlEvent(0))
        } else {
            startAnimation("idle/getting_up")
            enqueue(ResetAction())
        }
    }

    override fun doStart() {
        startAnimation("idle/seat_start")
        enqueue(AllowHeadEvent(false))
    }

    /** The head tracks come back on once the dog stops listening. */
    override fun doFinish() {
        super.doFinish()
        getDogActor().setHeadAllowed(true)
    }
}
