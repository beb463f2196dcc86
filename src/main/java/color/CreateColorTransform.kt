package color

/**
 * A new colour transform that leaves colours as they are: four multipliers (red, green, blue and
 * [alpha]) then four offsets.
 */
fun createColorTransform(alpha: Float = 1f): FloatArray = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)
