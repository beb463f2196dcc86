package debug

/** Switches for debugging the village, all off by default, and the speed the village runs at. */
object LogFlags {
    /**
     * Also makes scenes run by name start on their spot (SceneStartFlags).
     */
    var debug = false
    var debugTimers = false
    var disableActors = false
    var enabled = false
    var liteMode = false
    var catOnly = false
    var showSnowman = false
    var pivots = false

    /** The village's speed: 1 is normal, 2 runs every actor twice as fast. */
    var speed = 1f

    /**
     * These all read speed, so setting speed changes every one of them.
     */
    val villageRunScale: Float
        get() = speed

    val speedUnit: Float
        get() = speed

    fun speedFactor(): Float = speed

    fun timeScale(): Float = speed

    /**
     * Both pivot switches read the one flag.
     */
    fun showPivot(): Boolean = pivots

    fun showEntityPivot(): Boolean = pivots
}
