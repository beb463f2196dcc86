package action

/** Stops the actor where it stands. */
class StopAction : SceneAction() {
    override fun start() {
        // The action finishes within start, so the stop is in effect before the next command
        // begins.
        script.stopMoving()
        finish()
    }
}
