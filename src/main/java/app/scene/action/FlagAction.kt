package app.scene.action

import action.SceneAction

/**
 * A mark in a script's queue. A holding one keeps the script on it (the actor stays put) until
 * another state replaces it; one that does not hold finishes at once.
 */
class FlagAction(private val hold: Boolean) : SceneAction() {
    override fun getName(): String = "flag($hold)"

    override fun start() {
        // A holding flag never finishes by itself.
        if (!hold) finish()
    }
}
