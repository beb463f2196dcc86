package roads

/**
 * A way of the street map that routes follow: a [Street] or an [Avenue]. [position] is where the
 * way lies across the other kind: a street's height, an avenue's place along the streets.
 */
abstract class StreetBase(val id: Int, val position: Float) {
    /** The crossings with the ways of the other kind. */
    val connections = ArrayList<Crossing>()
}

/** Where the street [streetId] and the avenue [avenueId] cross. */
data class Crossing(val streetId: Int, val avenueId: Int)
