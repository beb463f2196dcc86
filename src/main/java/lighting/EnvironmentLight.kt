package lighting

import landscape.LandscapeEnvironment

/**
 * Tints a colour transform (four multipliers, four offsets) by the environment's light, and fades
 * it towards the air's colour with distance, as far things look.
 */
fun LandscapeEnvironment.computeColorTransform(transform: FloatArray, distanceMeters: Float) {
    val light = getLightColor()
    // At 1, when distance times the haze per meter reaches 1, the colour is the air's alone.
    val haze = (distanceMeters * getHazePerMeter()).coerceIn(0f, 1f)
    val air = getAirColor()
    // Red, green and blue only; alpha's multiplier and offset stay as they are.
    for (i in 0..2) {
        transform[i] *= light[i] * (1f - haze)
        transform[i + 4] += air[i] * haze
    }
}
