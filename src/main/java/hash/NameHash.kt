package hash

/** The number that stands for a display object's name, to compare names quickly. */
object NameHash {
    /**
     * Lets Java callers write NameHash.fromName without INSTANCE.
     */
    @JvmStatic
    fun fromName(name: String): Int = name.hashCode()

    fun of(name: String): Int = fromName(name)


    fun hash(name: String): Int = fromName(name)
}
