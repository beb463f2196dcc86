package roads

/**
 * An avenue of the map, running across the streets; places on it are measured by the height of
 * the streets. A [skew] leans the avenue, so it crosses higher streets further along.
 */
class Avenue(id: Int, position: Float, private val skew: Float = 0f) : StreetBase(id, position) {
    /** Where along a street at [streetPosition] this avenue crosses it. */
    fun crossingPosition(streetPosition: Float): Float = position + skew * streetPosition
}
