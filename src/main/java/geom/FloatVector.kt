package geom

import kotlin.math.sqrt

/**
 * The components of a Vec2, Vec3 or Vec4, stored in one array that every accessor hands out, so
 * writing into the returned array changes the vector.
 */
abstract class FloatVector(val components: FloatArray) {
    /**
     * These accessors all return the one backing array, not a copy.
     */
    fun getData(): FloatArray = components

    fun data(): FloatArray = components

    fun values(): FloatArray = components

    fun getValues(): FloatArray = components

    fun getValue(): FloatArray = components

    fun toArray(): FloatArray = components

    val coords: FloatArray
        get() = components

    /**
     * (3, 4) gives 5.
     */
    fun length(): Float = sqrt(components.fold(0f) { sum, c -> sum + c * c })

    override fun equals(other: Any?): Boolean =
        other is FloatVector && other.javaClass == javaClass && other.components.contentEquals(components)

    /**
     * The hash follows the components, so writing into the array changes it, which matters for a
     * vector used as a map key.
     */
    override fun hashCode(): Int = components.contentHashCode()

    override fun toString(): String = components.joinToString(", ", "(", ")")


    /** The same as coords. */
    fun coords(): FloatArray = components


    /**
     * An index outside the components throws.
     */
    operator fun get(index: Int): Float = components[index]
}
