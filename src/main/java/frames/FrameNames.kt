package frames

import text.IndexedNames

/** Names of numbered animation frames (a picture painted step by step). */
object FrameNames {
    /** The names prefix+first, prefix+(first+1), ... count of them. */
    fun sequence(prefix: String, count: Int, first: Int): Array<String> = IndexedNames.generate(prefix, count, first).toTypedArray()
}
