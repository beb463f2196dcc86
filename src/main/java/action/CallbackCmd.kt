package action

/** Runs a function when its turn comes, then finishes. */
class CallbackCmd(private val callback: () -> Unit) : SceneAction() {
    override fun start() {
        // The callback runs before finish, so any queue changes it makes are in place when the
        // next command is taken.
        callback()
        finish()
    }
}
