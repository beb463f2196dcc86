package geom

class Vec3(x: Float, y: Float, z: Float) : FloatVector(floatArrayOf(x, y, z)) {
    constructor(value: Float = 0f) : this(value, value, value)
}
