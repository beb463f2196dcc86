package level

/** The size of the ground the animals walk on. */
object LevelConfig {
    /**
     * LevelMap.village() reads this when it builds, so set it before that.
     */
    var width = 1280f

    /** The x of the far edge of the viewport. */
    fun edgeX(): Float = width
}
