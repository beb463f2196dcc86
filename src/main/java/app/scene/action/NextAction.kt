package app.scene.action

import action.SceneAction

/**
 * Ends a walk: the actor stops and stands, playing the standing animation in a loop, and the
 * script goes on with its next command.
 */
class NextAction(private val standAnimation: String = "walk/stay") : SceneAction() {
    override fun getName(): String = "next($standAnimation)"

    override fun start() {
        script.stopMoving()
        // Loops on track 0, so the actor keeps standing after this finishes.
        script.playAnimation(0, standAnimation, true)
        finish()
    }
}
