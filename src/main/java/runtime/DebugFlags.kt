package runtime

/** Switches for trying the characters out, off by default. */
object DebugFlags {
    /** Grandpa picks no scene of his own. */
    var scriptsDisabled = false

    /** Grandpa rests only about eight seconds between scenes. */
    var quickIdle = false
}
