package text

/** Names made of a prefix and a running number, such as "sit/idle_1" to "sit/idle_5". */
object IndexedNames {
    /** The count names prefix + n, for n from first on. */
    fun generate(prefix: String, count: Int, first: Int = 0): List<String> = List(count) { "$prefix${first + it}" }
}
