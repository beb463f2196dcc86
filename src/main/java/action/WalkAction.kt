package action

import geom.Vec2
import util.DirectionUtils

/**
 * Walks the actor straight to a point of the world (x, z) with the script's gait. A mirrored walk
 * goes to the point's x mirrored across the x the actor starts from; a relative walk only goes
 * forward from the actor's facing, and finishes at once when the point lies behind it.
 */
class WalkAction(private val point: Vec2) : SceneAction() {
    private var stopAtEnd = false
    private var relative = false
    private var mirrored = false
    private lateinit var destination: Vec2

    fun setStopAtEnd(value: Boolean) {
        stopAtEnd = value
    }

    fun setRelative(value: Boolean) {
        relative = value
    }

    fun setMirrored(value: Boolean) {
        mirrored = value
    }

    override fun getName(): String = "walk($point)"

    override fun start() {
        script.actor.isVisible = true
        val startX = script.actor.worldX
        // The target is mirrored about the start x: starting at 400 with point x 500, the walk
        // goes to 300.
        val x = if (mirrored) 2f * startX - point.x() else point.x()
        destination = Vec2(x, point.y())
        // The product is negative when the target lies against the sign of the facing; a relative
        // walk then ends without moving.
        if (relative && (x - startX) * DirectionUtils.sign(script.direction) < 0f) finish()
    }

    override fun update(dt: Float) {
        if (script.walkTowards(destination, dt) > 0f) return
        if (stopAtEnd) script.stopMoving()
        finish()
    }
}
