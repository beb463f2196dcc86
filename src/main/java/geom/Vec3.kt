/*
 * Holds three components; times returns a new vector with each component scaled by k.
 */
package geom

class Vec3(x: Float, y: Float, z: Float) : FloatVector(floatArrayOf(x, y, z)) {
    constructor(value: Float = 0f) : this(value, value, value)


    operator fun times(k: Float): Vec3 = Vec3(components[0] * k, components[1] * k, components[2] * k)
}
