package text

/**
 * mirrorSide parks "left" on a NUL placeholder first, so "left_right" becomes "right_left" rather
 * than "left_left"; names must hold no NUL.
 */
object TextHelper {
    /** The name with left and right swapped, for the same animation on the other side. */
    fun mirrorSide(name: String): String =
        name.replace("left", "\u0000").replace("right", "left").replace("\u0000", "right")
}
