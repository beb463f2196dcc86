package action

/** Ends the script that runs it. */
class ResetAction : SceneAction() {
    override fun start() {
        finish()
        script.finish()
    }
}
