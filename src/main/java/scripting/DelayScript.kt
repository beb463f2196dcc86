package scripting

/** A script that only waits: it finishes once its ticker has run for the given time. */
class DelayScript(private val durationMs: Long) : Script() {
    private var elapsedMs = 0L

    fun getDuration(): Long = durationMs

    override fun doTick(deltaMs: Long) {
        elapsedMs += deltaMs
        // Elapsed time adds up over ticks, and the first tick that reaches the duration finishes
        // the script; a duration of zero or less ends on the first tick.
        if (elapsedMs >= durationMs) finish()
    }
}
