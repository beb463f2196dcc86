/*
 * Keeps the dog digging: each time its action queue runs dry, it replays the looping dig animation
 * and then waits up to a second.
 */
package app.dog

import action.AnimationAction
import action.WaitCmd
import kotlin.random.Random
import stage.Actor

class DigBehavior(
    actor: Actor,
) : DogFetchBehavior(actor) {
    override fun onQueueEmpty() {
        enqueue(AnimationAction("idle/digs", true))
        enqueue(WaitCmd(Random.nextInt(1000)))
    }

    override fun doStart() {
        clearTrack(1)
        actor.setVisible(true)
    }
}
