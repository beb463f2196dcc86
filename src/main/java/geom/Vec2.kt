package geom

class Vec2(x: Float, y: Float) : FloatVector(floatArrayOf(x, y)) {
    constructor(value: Float = 0f) : this(value, value)

    fun x(): Float = components[0]

    fun y(): Float = components[1]

    fun copy(): Vec2 = Vec2(components[0], components[1])

    fun add(v: Vec2): Vec2 = Vec2(components[0] + v.components[0], components[1] + v.components[1])

    fun sub(v: Vec2): Vec2 = Vec2(components[0] - v.components[0], components[1] - v.components[1])

    fun mul(k: Float): Vec2 = Vec2(components[0] * k, components[1] * k)

    operator fun plus(v: Vec2): Vec2 = add(v)

    operator fun minus(v: Vec2): Vec2 = sub(v)

    operator fun times(k: Float): Vec2 = mul(k)

    fun normalize(): Vec2 {
        val length = length()
        return if (length == 0f) copy() else mul(1f / length)
    }
}
