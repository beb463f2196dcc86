package controller

import landscape.LandscapeView
import stage.Actor

/**
 * The bench by the house: grandpa sits on its left, grandma on its right. Seats are x offsets from
 * the bench's path node.
 */
class BenchController(private val view: LandscapeView) {
    /** Where the actor sits, as an x offset from the bench node. */
    fun seatX(actor: Actor): Float = when (actor.name) {
        "grandpa" -> -SEAT_OFFSET
        "grandma" -> SEAT_OFFSET
        else -> 0f
    }

    /**
     * No clamping: the same as seatX.
     */
    fun getClampedX(actor: Actor): Float = seatX(actor)

    fun getX(actor: Actor): Float = seatX(actor)

    companion object {
        // Seats 40 either side of the node, 80 apart; any other actor sits on the node.
        private const val SEAT_OFFSET = 40f
    }
}
