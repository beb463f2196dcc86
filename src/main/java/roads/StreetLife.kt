package roads

import landscape.LandscapeContext
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The life of the streets: the street map of streets and avenues in a landscape, and the library
 * that builds the art of the symbols driving on it.
 */
class StreetLife(val context: LandscapeContext) {
    /**
     * Keyed by id, so a later street with the same id replaces the earlier one.
     */
    val streets = HashMap<Int, Street>()
    val avenues = HashMap<Int, Avenue>()

    /** Builds the art of each symbol, by the symbol's name. */
    val symbolLibrary = HashMap<String, () -> DisplayObjectContainer>()

    fun addStreet(street: Street): Street = street.also { streets[it.id] = it }

    fun addAvenue(avenue: Avenue): Avenue = avenue.also { avenues[it.id] = it }

    /** Makes [street] and [avenue] cross, so routes can turn from one onto the other. */
    fun connect(street: Street, avenue: Avenue) {
        // Both ways share the one Crossing. Connecting the same pair twice lists it twice.
        val crossing = Crossing(street.id, avenue.id)
        street.connections.add(crossing)
        avenue.connections.add(crossing)
    }

    /**
     * Runs the builder on every call, and throws for a name with no art.
     */
    fun buildSymbol(name: String): DisplayObjectContainer =
        symbolLibrary[name]?.invoke() ?: throw IllegalArgumentException("No art for the symbol $name")
}
