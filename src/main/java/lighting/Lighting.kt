package lighting

import landscape.Value
import rs.lib.mp.pixi.Stage

/**
 * The light of a landscape's stage, applied to the colour transforms (four multipliers, four
 * offsets) of what stands in it: the light tints the colour, and with distance the air fades it.
 */
class Lighting(private val stage: Stage) {
    fun applyLight(transform: FloatArray, distanceMeters: Float, kind: String) = apply(stage, transform, distanceMeters, kind)

    companion object {
        private const val HAZE_PER_METER = 0.002f
        private const val GROUND_SHADE = 0.8f
        private val AIR = floatArrayOf(0.8f, 0.85f, 0.9f)

        /**
         * Tints the transform in place by the stage's light at the given distance. The "ground"
         * kind is the light on the ground under the object, a little in shade.
         */
        fun apply(stage: Stage, transform: FloatArray, distanceMeters: Float, kind: String) {
            val light = stage.requestColorTransform()
            // The ground under an object gets 80% of the light.
            val shade = if (kind == "ground") GROUND_SHADE else 1f
            // At 250 m the haze is 0.5; from 500 m on it is full and the light's multiplier drops
            // to 0.
            val haze = (distanceMeters * HAZE_PER_METER).coerceIn(0f, 1f)
            // Alpha, at 3 and 7, is left as it is.
            for (i in 0..2) {
                transform[i] *= light[i] * shade * (1f - haze)
                // The stage light's own offset is added together with the air's share.
                transform[i + 4] += light[i + 4] + AIR[i] * haze
            }
        }
    }


    /** The ambient light: the colour transform (multipliers, offsets) the stage lights everything with. */
    val ambient: Value<FloatArray>
        get() = Value(stage.requestColorTransform())
}
