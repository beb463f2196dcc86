package character

import app.character.ScriptBase
import geom.Vec2

/** A point of a level where a path leads to another level, in the directions of its links. */
class Target(val x: Float, val z: Float, val links: List<LinkInfo> = emptyList()) {
    /** A way out of the target, in a direction (3 up to the next level, 4 down). */
    class LinkInfo(val direction: Int) {
        /**
         * Only an exact match of direction is accepted.
         */
        fun accepts(direction: Int): Boolean = direction == this.direction
    }

    /**
     * The target's z becomes the vector's y.
     */
    fun getPosition(script: ScriptBase): Vec2 = Vec2(positionX(script, this), z)

    companion object {
        // The script is not used; the x is always the target's own.
        fun positionX(script: ScriptBase, target: Target): Float = target.x
    }
}
