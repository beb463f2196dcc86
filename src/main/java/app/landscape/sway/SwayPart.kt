package app.landscape.sway

import rs.lib.mp.pixi.DisplayObject

/** One part of a swaying group: it leans from its resting rotation and takes the light's colour. */
class SwayPart(private val target: DisplayObject) {
    /** The phase of the sway, in radians. */
    var angle = 0f
    /**
     * Captured at construction, so setOffset always leans from this rotation.
     */
    private val restRotation = target.rotation

    /** Leans the part by [offset] radians from its resting rotation. */
    fun setOffset(offset: Float) {
        target.rotation = restRotation + offset
    }

    /** Colours the part with the [light] transform, multiplied and shifted by [offset]. */
    fun update(light: FloatArray, offset: FloatArray) {
        // The first four entries multiply and the last four add: light 0.8 with offset 0.5 gives
        // 0.4, while 0.1 with 0.2 gives 0.3. Both arrays need at least 8 entries.
        target.colorTransform = FloatArray(8) { if (it < 4) light[it] * offset[it] else light[it] + offset[it] }
    }
}
