package app.grandpa

import action.SceneAction

/** A step of a scene that does nothing and ends at once. */
class SceneActionNone : SceneAction() {
    override fun getName(): String = "none"

    override fun start() {
        // Finishes within start, so it never takes an update.
        finish()
    }
}
