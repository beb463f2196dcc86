package actions

import action.SceneAction

/** Locks the script against being replaced from outside, or unlocks it, then finishes. */
class LockAction(private val locked: Boolean) : SceneAction() {
    override fun getName(): String = "lock($locked)"

    override fun start() {
        // The lock lasts after this action ends, until another LockAction changes it.
        script.isLocked = locked
        finish()
    }
}
