package util

/**
 * Hands out the seeds of the random generators that actors create: drawn from a fixed sequence
 * once setSeed has been called (for tests and replays), from the clock otherwise.
 */
object SeedSource {
    private var sequence: kotlin.random.Random? = null

    /** Makes the seeds that follow a fixed sequence; null goes back to seeds from the clock. */
    fun setSeed(seed: Long?) {
        // A fresh sequence each call, so setting the same seed again replays the seeds from the
        // start.
        sequence = seed?.let { kotlin.random.Random(it) }
    }

    /**
     * Clock seeds differ between runs; only setSeed makes them repeat.
     */
    fun next(): Long = sequence?.nextLong() ?: System.nanoTime()

    fun nextSeed(): Long = next()
}
