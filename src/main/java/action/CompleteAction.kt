package action

/** Ends at once; set as the current state it completes the running command. */
class CompleteAction(private val clearQueue: Boolean = false) : SceneAction() {
    override fun start() {
        // With clearQueue, every command still waiting is dropped, so nothing runs after this one.
        if (clearQueue) script.commands.clear()
        finish()
    }
}
