/*
 * Keeps the dog seated: after a reset it shows the seated pose, then howls and waits up to a
 * second each time the queue empties.
 */
package app.dog

import action.AnimationAction
import action.WaitCmd
import kotlin.random.Random
import stage.Actor

class SitBehavior(
    actor: Actor,
) : DogFetchBehavior(actor) {
    override fun onQueueEmpty() {
        enqueue(HowlEvent(0))
        enqueue(WaitCmd(Random.nextInt(1000)))
    }

    override fun doStart() {
        resetState()
        enqueue(AnimationAction("idle/seat_default"))
    }
}
