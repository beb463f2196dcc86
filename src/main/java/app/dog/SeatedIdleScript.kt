package app.dog

import action.AnimationAction
import action.ResetAction
import stage.Actor

/** The dog sits down, idles seated for a few seconds (its head and tail tracks play over it) and gets up. */
class SeatedIdleScript(actor: Actor) : DogFetchBehavior(actor) {
    override fun doStart() {
        super.doStart()
        // Set at once, while the sit is still queued; only the callback before getting up clears
        // it.
        getDogActor().setSitting(true)
        enqueue(AnimationAction("idle/seat_start"))
        enqueue(AnimationAction("idle/seat_default", loop = true))
        // The dog stays seated for between 2 and 6 seconds.
        sleep(random.nextLong(SIT_MIN_MS, SIT_MAX_MS))
        addCallback { getDogActor().setSitting(false) }
        enqueue(AnimationAction("idle/getting_up"))
        enqueue(ResetAction())
    }

    companion object {
        private const val SIT_MIN_MS = 2000L
        private const val SIT_MAX_MS = 6000L
    }
}
