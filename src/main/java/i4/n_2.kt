package i4

/** String helpers of the animation rules. */
object n_2 {
    /** The part of the text after the last separator, or all of it when there is none. */
    fun T0(text: String, separator: String): String = text.substringAfterLast(separator)

    fun N(text: String, part: String): Boolean = text.contains(part)

    fun I(text: String, prefix: String): Boolean = text.startsWith(prefix)
}
