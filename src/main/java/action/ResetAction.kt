package action

/**
 * Puts the actor back to rest: it stops and walks again. As the last command queued it ends the
 * script; with commands after it the script goes on with them.
 */
class ResetAction : SceneAction() {
    override fun start() {
        // The action finishes first; the queue is then checked for commands after it.
        finish()
        if (script.commands.isEmpty()) {
            script.finish()
        } else {
            script.stopMoving()
            script.walkAnimation()
        }
    }
}
