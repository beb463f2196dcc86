package app.interaction

import app.character.ScriptBase

/**
 * A joint activity of two scripts, kept by the script that runs it as its scriptHandle while it
 * lasts. The mode tells which of the two scripts the activity drives; NONE only marks both as
 * engaged. Cancelling (or stopping) ends it once and frees both scripts' handles.
 */
abstract class ActionState(val first: ScriptBase, val second: ScriptBase, val mode: Mode) {
    enum class Mode { NONE, FIRST, SECOND, BOTH }

    var isActive = true
        private set

    init {
        // Each of the two scripts that holds no handle is marked as engaged.
        for (script in arrayOf(first, second)) if (script.scriptHandle == null) script.scriptHandle = this
    }

    /** Whether the activity drives the given script. */
    fun drives(script: ScriptBase): Boolean = when (mode) {
        Mode.NONE -> false
        Mode.FIRST -> script === first
        Mode.SECOND -> script === second
        Mode.BOTH -> script === first || script === second
    }

    fun cancel() {
        // Later calls do nothing, so onEnd runs only once.
        if (!isActive) return
        isActive = false
        for (script in arrayOf(first, second)) {
            // Only handles that still point here are cleared; a script that held another activity
            // keeps it.
            if (script.scriptHandle === this) script.scriptHandle = null
        }
        onEnd()
    }

    fun stop() = cancel()

    /** Told once when the activity has ended. */
    protected open fun onEnd() {}

    companion object {
        val NONE = Mode.NONE
    }
}
