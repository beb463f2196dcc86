package geom

class Vec2(x: Float, y: Float) : FloatVector(floatArrayOf(x, y)) {
    /**
     * Vec2(v) sets both components; Vec2() is (0, 0).
     */
    constructor(value: Float = 0f) : this(value, value)

    fun x(): Float = components[0]

    fun y(): Float = components[1]

    fun copy(): Vec2 = Vec2(components[0], components[1])

    /**
     * These operations return new vectors and leave this one unchanged.
     */
    fun add(v: Vec2): Vec2 = Vec2(components[0] + v.components[0], components[1] + v.components[1])

    fun sub(v: Vec2): Vec2 = Vec2(components[0] - v.components[0], components[1] - v.components[1])

    fun mul(k: Float): Vec2 = Vec2(components[0] * k, components[1] * k)

    operator fun plus(v: Vec2): Vec2 = add(v)

    operator fun minus(v: Vec2): Vec2 = sub(v)

    operator fun times(k: Float): Vec2 = mul(k)

    fun normalize(): Vec2 {
        val length = length()
        // A zero vector comes back as a zero copy instead of being divided by zero.
        return if (length == 0f) copy() else mul(1f / length)
    }

    /** A point of whole coordinates, as some callers give them. */
    constructor(x: Int, y: Int) : this(x.toFloat(), y.toFloat())


    /** Turned by the angle, in radians (clockwise on the screen, where y grows downwards). */
    fun rotateRadians(angle: Float): Vec2 {
        val c = kotlin.math.cos(angle)
        val s = kotlin.math.sin(angle)
        // (1, 0) by π/2 gives about (0, 1), downwards on the screen.
        return Vec2(components[0] * c - components[1] * s, components[0] * s + components[1] * c)
    }


    /** The vector turned by the angle given in degrees (counterclockwise). */
    fun rotate(degrees: Float): Vec2 {
        // (1, 0) by 90 degrees gives about (0, 1).
        val radians = Math.toRadians(degrees.toDouble())
        val cos = kotlin.math.cos(radians).toFloat()
        val sin = kotlin.math.sin(radians).toFloat()
        return Vec2(components[0] * cos - components[1] * sin, components[0] * sin + components[1] * cos)
    }

    /** The vector times k; the same as mul. */
    fun scale(k: Float): Vec2 = mul(k)
}
