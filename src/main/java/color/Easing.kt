package color

import core.Interpolation

/** Eased values that change with time, for glows and shimmers. */
object Easing {
    /** A shimmer over [time] (seconds) between 1 - [depth] and 1, its phase going [speed] degrees a second. */
    fun ease(time: Float, speed: Float, depth: Float): Float = Interpolation.wave(time, speed, depth)
}
