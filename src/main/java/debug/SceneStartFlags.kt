package debug

/** Start flags for scenes run by name. */
object SceneStartFlags {
    /** The flags given in debug mode, where a scene run by name starts on its spot; none otherwise. */
    fun whenDebugging(flags: Int): Int = if (LogFlags.debug) flags else 0
}
