package action

/** Sets whether the head may move on its own (ScriptBase.isHeadFree); false holds it still. */
class SetBoolAction(private val headFree: Boolean) : SceneAction() {
    override fun getName(): String = "headFree($headFree)"

    override fun start() {
        // The setting outlasts the action; it is not restored when the action finishes.
        script.isHeadFree = headFree
        finish()
    }
}
