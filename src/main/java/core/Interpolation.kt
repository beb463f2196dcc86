package core

import kotlin.math.PI
import kotlin.math.sin

/** Maps and waves for values that change smoothly. */
object Interpolation {
    /** Maps [value] from [inMin]..[inMax] onto [outMin]..[outMax], held at the ends. */
    fun map(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float {
        // inMin must differ from inMax. map(5, 0, 10, 100, 200) = 150; an outMin above outMax maps
        // in reverse.
        val t = ((value - inMin) / (inMax - inMin)).coerceIn(0f, 1f)
        return outMin + (outMax - outMin) * t
    }

    /**
     * A pulse over [time] (seconds) between 1 - [depth] and 1, its phase going [speed] degrees a
     * second.
     */
    fun wave(time: Float, speed: Float, depth: Float): Float =
        1f - depth * (0.5f + 0.5f * sin(time * speed * PI.toFloat() / 180f))
}
