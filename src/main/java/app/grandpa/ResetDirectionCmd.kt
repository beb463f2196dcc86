package app.grandpa

import action.SceneAction
import util.DirectionUtils

/** Puts the character's facing back to the default one, to the right, at once. */
class ResetDirectionCmd : SceneAction() {
    override fun getName(): String = "resetDirection"

    override fun start() {
        script.direction = DirectionUtils.RIGHT
        finish()
    }
}
