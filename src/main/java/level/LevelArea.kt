package level

/** A level the animals may wander to, as the trail manager offers it. */
class LevelArea(val info: LevelInfo) {
    /**
     * Read from the info on every access.
     */
    val level: LevelInfo.LevelType
        get() = info.id
}
