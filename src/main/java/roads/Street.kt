package roads

/** A street of the map; places on it are measured along it from 0 to [length]. */
open class Street(id: Int, position: Float, private val extent: Float) : StreetBase(id, position) {
    /**
     * Places on the street run from 0 to this value.
     */
    fun length(): Float = extent
}
