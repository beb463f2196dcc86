package n3

import debug.LogFlags

/** Start flags for scenes run by name. */
object y_2 {
    /** The flags given in debug mode, where a scene run by name starts on its spot; none otherwise. */
    fun d(flags: Int): Int = if (LogFlags.debug) flags else 0
}
