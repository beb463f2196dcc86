package time

/** The wall clock, in milliseconds. */
object Clock {
    /**
     * Wall-clock time, so it jumps when the system clock is set.
     */
    fun now(): Long = System.currentTimeMillis()

    fun currentTimeMs(): Long = now()
}
