package time

/**
 * getHour wraps at a day: 90,000,000 ms (25 h) gives 1.0, and a negative input gives a negative
 * hour.
 */
object TimeUtil {
    /** The hour of the day, with its fraction, of a local time in milliseconds since midnight. */
    fun getHour(localTimeMs: Long): Float = (localTimeMs % DAY_MS) / HOUR_MS

    private const val DAY_MS = 24L * 3600_000L
    private const val HOUR_MS = 3600_000f
}
