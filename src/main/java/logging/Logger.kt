package logging

/**
 * Logging with context: fields given before a message are printed with it, then cleared.
 */
object Logger {
    /**
     * Kept in insertion order. A field set twice keeps its first place and its last value.
     */
    private val fields = LinkedHashMap<String, Any?>()

    /** Adds a field to the next message. */
    fun field(name: String, value: Any?) {
        fields[name] = value
    }

    fun info(message: String) = log("INFO", message)

    fun warn(message: String) = log("WARN", message)

    fun error(message: String) = log("ERROR", message)

    private fun log(level: String, message: String) {
        val context = if (fields.isEmpty()) "" else fields.entries.joinToString(", ", " {", "}") { "${it.key}=${it.value}" }
        // Cleared after every message, whatever its level, so fields go with one message only.
        fields.clear()
        println("$level: $message$context")
    }


    /** Adds a field to the next message; the same as field. */
    fun setParam(name: String, value: Any?) = field(name, value)
}
