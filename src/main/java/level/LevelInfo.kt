package level

import character.Target
import util.DirectionUtils

/**
 * One level of the ground the animals walk on: a strip at a fixed depth z between two x bounds,
 * with the targets where it joins the levels above and below.
 */
class LevelInfo(
    val id: LevelType,
    val z: Float,
    val bounds: Bounds,
    val targets: List<Target> = emptyList(),
    val nextTransition: Surface? = null,
    val prevTransition: Surface? = null,
) {
    /** The levels from the front of the scene to the back. */
    enum class LevelType {
        UNDEF, STAGE, BENCH, TREE, BACKYARD;

        /** The level a vertical direction leads to: 3 goes one level back, 4 one level forward. */
        fun getNeighbor(direction: Int): LevelType {
            // UNDEF is dropped, so it has no place in the order and no neighbours.
            val levels = entries.drop(1)
            val index = levels.indexOf(this)
            // Only UNDEF gets here, and it leads nowhere but UNDEF.
            if (index < 0) return UNDEF
            return when (direction) {
                // Going back from BACKYARD, or forward from STAGE below, runs off the list and
                // gives UNDEF.
                3 -> levels.getOrElse(index + 1) { UNDEF }
                4 -> levels.getOrElse(index - 1) { UNDEF }
                else -> this
            }
        }
    }

    class Bounds(val min: Float, val max: Float)

    /** The object an animal climbs to change level, and its animation for that. */
    class Surface(val actorName: String, val animName: String)

    /**
     * Set by the LevelMap the info is put into. Until then nextLevel and prevLevel throw.
     */
    lateinit var levels: LevelMap
        internal set

    val nextLevel: LevelInfo
        get() = levels.getLevel(id.getNeighbor(3))

    val prevLevel: LevelInfo
        get() = levels.getLevel(id.getNeighbor(4))

    /** The x at the level's edge on the side the direction faces. */
    fun getEdgeX(direction: Int): Float = if (direction == DirectionUtils.RIGHT) bounds.max else bounds.min

    /** Where an animal walking in the direction enters the level: the edge it comes from. */
    fun getEntryX(direction: Int): Float = if (direction == DirectionUtils.RIGHT) bounds.min else bounds.max
}
