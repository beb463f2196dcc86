package frames

/** Names of numbered animation frames (a picture painted step by step). */
object FrameNames {
    /** The names prefix+first, prefix+(first+1), ... count of them. */
    fun sequence(prefix: String, count: Int, first: Int): Array<String> = Array(count) { prefix + (first + it) }
}
