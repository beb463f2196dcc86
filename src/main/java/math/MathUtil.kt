package math

import geom.Vec2
import kotlin.random.Random

object MathUtil {
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    /**
     * A t outside 0 to 1 goes past the ends: lerp(10, 20, 0.5) = 15, lerp(10, 20, 2) = 30.
     */
    fun lerp(from: Float, to: Float, t: Float): Float = from + (to - from) * t

    /** The value moved by a random amount of up to spread either way, never below the floor. */
    fun randomAround(value: Float, spread: Float, floor: Float): Float =
        maxOf(floor, value + (Random.nextFloat() * 2f - 1f) * spread)

    /** Where the value lies between from and to, as 0 to 1, clamped. */
    fun inverseLerp(value: Float, from: Float, to: Float): Float =
        if (from == to) 0f else ((value - from) / (to - from)).coerceIn(0f, 1f)

    /**
     * Clamped to 0 to 1 like inverseLerp, and 0 when from equals to.
     */
    fun normalize(value: Float, from: Float, to: Float): Float = inverseLerp(value, from, to)

    fun ramp(value: Float, from: Float, to: Float): Float = inverseLerp(value, from, to)

    /** The area under the straight line from a to b, each point being (t, value). */
    fun integrate(a: Vec2, b: Vec2): Float = (b.x() - a.x()) * (a.y() + b.y()) / 2f

    /**
     * Where the line from (x1, z1) to (x2, z2) crosses the line from (x3, z1) to (x4, z2), both
     * spanning the same depths, as (x, z); null when they do not cross between those depths.
     */
    fun intersect(z1: Float, x1: Float, x2: Float, z2: Float, x3: Float, x4: Float): Pair<Float, Float>? {
        val slope = (x2 - x1) - (x4 - x3)
        // Lines of equal slope give null, even when they lie on each other.
        if (slope == 0f) return null
        // From x1 + (x2 - x1)t = x3 + (x4 - x3)t. With x1 0, x2 10, x3 10 and x4 0, t is 0.5 and x
        // is 5.
        val t = (x3 - x1) / slope
        if (t < 0f || t > 1f) return null
        return Pair(x1 + (x2 - x1) * t, z1 + (z2 - z1) * t)
    }


    /** A bump over the range: 0 outside from..to, rising to 1 in its middle and back, for glows that come and go. */
    fun rangeFactor(from: Float, to: Float, value: Float): Float = kotlin.math.sin(Math.PI.toFloat() * inverseLerp(value, from, to))
}
