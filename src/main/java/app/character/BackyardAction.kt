package app.character

import app.pet.idle.WalkBehavior
import character.LevelAction
import scripting.Script

/**
 * A stroll through the backyard: the animal goes to the spot's node, then walks on from there by
 * the distance (signed: positive to the right).
 */
class BackyardAction(script: ScriptBase) : LevelAction(script) {
    private var distance = 0f

    fun setDistance(value: Float) {
        distance = value
    }

    override fun createBehavior(): Script {
        val point = getSpotPoint()
        // Only x shifts: spot (640, 455) with distance -100 walks to (540, 455); z stays the
        // spot's.
        return WalkBehavior(getScript().actorView, point.x() + distance, point.y())
    }
}
