package color

import geom.Vec4

/** A colour transform built from its four multipliers (red, green, blue, alpha), with no offsets. */
class ColorTransform(red: Float, green: Float, blue: Float, alpha: Float) {
    /**
     * Offsets start at 0; they can be changed through toArray.
     */
    private val values = floatArrayOf(red, green, blue, alpha, 0f, 0f, 0f, 0f)

    /**
     * The vector's x, y, z and w become red, green, blue and alpha.
     */
    constructor(multipliers: Vec4) : this(multipliers.toArray()[0], multipliers.toArray()[1], multipliers.toArray()[2], multipliers.toArray()[3])

    /** The four multipliers then the four offsets; writing into it changes the transform. */
    fun toArray(): FloatArray = values

    companion object {
        fun copy(transform: FloatArray): FloatArray = ColorMath.copy(transform)

        /** The transform tinted by the multipliers given. */
        fun multiply(transform: FloatArray, multipliers: Vec4): FloatArray = ColorMath.multiply(transform, ColorTransform(multipliers))
    }
}
