package app.actor

import kotlin.random.Random
import landscape.LandscapeView
import scripting.DelayScript
import scripting.Script
import stage.Actor
import time.Clock

/**
 * An actor that lives on by itself: it runs its scripts one after another with a pause between
 * two. A script run through runChained that ends is followed by a pause and then by the script
 * nextScript picks; replacing or stopping the running script (runScript, stopAndThen, dispose)
 * ends the chain until it is started again.
 */
abstract class KmActor(view: LandscapeView?) : Actor(view) {
    /**
     * Seeded from the clock, so pause lengths differ from one run to the next.
     */
    protected val random = Random(Clock.now())

    /** The pause between two scripts, in milliseconds. */
    protected open val pauseMs: LongRange = 20_000L..60_000L

    /** The script to run next; null makes the actor pause again. */
    protected abstract fun nextScript(): Script?

    /** Starts the actor's life with the first script nextScript picks. */
    open fun start() = runNext()

    /** Runs the script at once; once it has ended, the chain goes on. */
    fun runChained(s: Script) {
        // Only the script still running continues the chain; a replaced script, or one ending
        // after dispose, starts no pause.
        s.onFinishSignal.add { if (script === s && !isDisposed) runPause() }
        runScript(s)
    }

    private fun runNext() {
        val next = nextScript()
        // With no script to run, the actor pauses and asks again afterwards.
        if (next == null) runPause() else runChained(next)
    }

    private fun runPause() {
        // nextLong's upper bound is exclusive, hence last + 1; the default pause runs 20,000 to
        // 60,000 ms, both ends included.
        val pause = DelayScript(random.nextLong(pauseMs.first, pauseMs.last + 1))
        // The same guard applies: a pause replaced meanwhile does not pick the next script.
        pause.onFinishSignal.add { if (script === pause && !isDisposed) runNext() }
        runScript(pause)
    }
}
