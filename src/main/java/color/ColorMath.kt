package color

import kotlin.math.sin

/**
 * Arithmetic on colour transforms: arrays of four multipliers (red, green, blue, alpha) followed by
 * four offsets, as the spine objects take them.
 */
object ColorMath {
    /** A new array holding the same transform. */
    fun copy(transform: FloatArray): FloatArray = transform.copyOf()

    /**
     * The transform that applies [transform] and then [tint]: the multipliers multiply, and the
     * offsets of the first are scaled by the tint's multipliers before its own offsets are added.
     */
    fun multiply(transform: FloatArray, tint: ColorTransform): FloatArray {
        val t = tint.toArray()
        // Expects transforms of at least eight entries.
        val result = FloatArray(8)
        for (i in 0..3) {
            result[i] = transform[i] * t[i]
            // The first transform's offset is scaled by the tint: offset 10 under a multiplier of
            // 0.5, tint offset 0, gives 5.
            result[i + 4] = transform[i + 4] * t[i] + t[i + 4]
        }
        return result
    }

    /** A transform that leaves the colour and sets the alpha multiplier. */
    fun alphaTransform(alpha: Float): FloatArray = createColorTransform(alpha)


    /** How bright the light of the transform is: the mean of its colour multipliers. */
    fun intensity(transform: FloatArray): Float = (transform[0] + transform[1] + transform[2]) / 3f

    /**
     * A flame's flicker at the time given (seconds): a factor that wavers below 1 by up to the
     * amount, about frequency times a second.
     */
    fun flicker(time: Float, frequency: Float, amount: Float): Float {
        // The weights 0.6 and 0.4 keep the wave within -1..1.
        val wave = sin(time * frequency) * 0.6f + sin(time * frequency * 2.3f + 1f) * 0.4f
        // So the factor stays between 1 - amount and 1: amount 0.2 gives 0.8 to 1.
        return 1f - amount * (0.5f + 0.5f * wave)
    }
}
