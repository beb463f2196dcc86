package action

import geom.Vec2

/**
 * Walks the actor to a point of the world (x, z). A precise walk stops the actor on the point; a
 * continuous one keeps it moving into the next command; with facing set the actor turns back, at
 * the end, to the way it faced when the walk started.
 */
class WalkToAction(point: Vec2) : MoveAction(point) {
    private var precise = false
    private var continuous = false
    private var facing = false
    private var startDirection = 1

    fun setPrecise(value: Boolean) {
        precise = value
        // The actor stops at the end only for a precise walk that is not continuous. Both setters
        // recompute this, so the order of the calls does not matter.
        setStopAtEnd(precise && !continuous)
    }

    fun setContinuous(value: Boolean) {
        continuous = value
        setStopAtEnd(precise && !continuous)
    }

    fun setFacing(value: Boolean) {
        facing = value
    }

    override fun describe(): String = "walkTo(${super.describe()})"

    override fun start() {
        // The direction is read before super.start, before the walk can turn the actor.
        startDirection = script.direction
        super.start()
    }

    override fun onFinish() {
        // This runs on every finish, also when prepare ended the move at once.
        if (facing) script.changeDirection(startDirection)
    }
}
