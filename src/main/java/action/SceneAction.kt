package action

import app.character.ScriptBase
import scripting.Script

/**
 * One command of a script's queue. The script starts it, updates it every frame with the frame's
 * length in seconds, and takes the next command once it has finished.
 */
abstract class SceneAction {
    lateinit var script: ScriptBase
        internal set
    var isFinished = false
        private set

    open fun getName(): String = javaClass.simpleName

    open fun start() {}

    open fun update(dt: Float) {}

    /** Runs once when the action has finished. */
    protected open fun onFinish() {}

    fun finish() {
        // A second finish does nothing, so onFinish runs once per binding.
        if (isFinished) return
        isFinished = true
        // An action finished before it was bound has no script to describe, so no trace is
        // written.
        if (this::script.isInitialized) Script.trace?.invoke("  ${script.describe()} action end: ${getName()}")
        onFinish()
    }

    internal fun bind(owner: ScriptBase) {
        script = owner
        // Binding clears the finished flag, so the same action can be queued and run again.
        isFinished = false
    }

    override fun toString(): String = getName()

    /** Ends the action: the same as finish(). */
    fun complete() = finish()
}
