package color

import geom.Vec4

/** Helpers that fill colour transforms in place. */
object ColorTransformUtil {
    /** Copies the transform [source] into [target]. */
    fun copyInto(source: FloatArray, target: FloatArray) {
        // Copies only as many values as both arrays hold; the rest of the target stays as it was.
        source.copyInto(target, 0, 0, minOf(source.size, target.size))
    }

    fun copy(transform: FloatArray): FloatArray = ColorMath.copy(transform)

    fun alphaTransform(alpha: Float): FloatArray = ColorMath.alphaTransform(alpha)


    /**
     * The transform lit by a coloured light besides: the light's colour (x, y, z) adds to the
     * colour multipliers and its w multiplies the alpha.
     */
    fun tint(transform: FloatArray, light: Vec4): FloatArray {
        val l = light.toArray()
        // Works on a copy, so the input is unchanged and its offsets are kept.
        val result = transform.copyOf()
        // The light adds: a red multiplier of 1 with a light x of 0.2 becomes 1.2.
        for (i in 0..2) result[i] += l[i]
        result[3] *= l[3]
        return result
    }

    /** The transform between a (k = 0) and b (k = 1). */
    fun mix(a: FloatArray, b: FloatArray, k: Float): FloatArray = FloatArray(a.size) { a[it] + (b[it] - a[it]) * k }
}
