/*
 * Indexes levels by their type and gives each level this map, through which a level's nextLevel
 * and prevLevel find their neighbours. A type with no level falls back to the UNDEF level, and
 * village() builds the fixed set of five.
 */
package level

import character.Target
import level.LevelInfo.Bounds
import level.LevelInfo.LevelType
import level.LevelInfo.Surface

/** The levels of the village, with the stage level where animals come and go. */
class LevelMap(levels: List<LevelInfo>) {
    /**
     * With two levels of one type, the later one is kept.
     */
    private val byType = levels.associateBy { it.id }

    init {
        // Sets each level's lateinit map; reading nextLevel or prevLevel of a level that no map
        // was built from throws.
        for (level in levels) level.levels = this
    }

    val stageLevel: LevelInfo
        get() = getLevel(LevelType.STAGE)

    /**
     * Throws when neither the type nor UNDEF has a level; the backyard's nextLevel, for one, is
     * the UNDEF level.
     */
    fun getLevel(type: LevelType): LevelInfo = byType[type] ?: byType.getValue(LevelType.UNDEF)

    companion object {
        /** The village's levels: the stage in front, then the bench, the tree and the backyard. */
        fun village(): LevelMap {
            val width = LevelConfig.edgeX()
            return LevelMap(
                listOf(
                    LevelInfo(LevelType.UNDEF, 1300f, Bounds(0f, width)),
                    LevelInfo(LevelType.STAGE, 1300f, Bounds(0f, width)),
                    LevelInfo(
                        LevelType.BENCH, 1150f, Bounds(0f, width),
                        listOf(Target(300f, 1150f, listOf(Target.LinkInfo(3)))),
                        nextTransition = Surface("tree_spn", "climb/tree_up"),
                    ),
                    LevelInfo(
                        LevelType.TREE, 900f, Bounds(100f, width - 100f),
                        listOf(Target(700f, 900f, listOf(Target.LinkInfo(3), Target.LinkInfo(4)))),
                        nextTransition = Surface("fence_spn", "climb/fence_up"),
                        prevTransition = Surface("tree_spn", "climb/tree_down"),
                    ),
                    LevelInfo(
                        LevelType.BACKYARD, 600f, Bounds(200f, width - 200f),
                        listOf(Target(900f, 600f, listOf(Target.LinkInfo(4)))),
                        prevTransition = Surface("fence_spn", "climb/fence_down"),
                    ),
                ),
            )
        }
    }
}
