/*
 * Makes the actor visible, walks it a set distance the way it faces, and finishes on arrival.
 */
package script

import action.SceneAction
import geom.Vec2
import util.DirectionUtils

/** Takes a few steps forward, the way the actor faces, and stops there. */
class StepOutAction(private val distance: Float = DEFAULT_DISTANCE) : SceneAction() {
    private lateinit var target: Vec2

    override fun getName(): String = "stepOut($distance)"

    override fun start() {
        script.actor.isVisible = true
        // Fixed once at start on the same y: with a sign of 1 and the default 60, x 100 gives x
        // 160.
        target = script.worldPos.add(Vec2(DirectionUtils.sign(script.direction) * distance, 0f))
    }

    override fun update(dt: Float) {
        if (script.walkTowards(target, dt) > 0f) return
        script.stopMoving()
        finish()
    }

    companion object {
        const val DEFAULT_DISTANCE = 60f
    }
}
