package character

import kotlin.math.abs
import geom.Vec2
import app.character.SpotSpec
import app.character.ScriptBase
import level.LevelInfo.LevelType
import scripting.Script

/**
 * What an animal does at a spot of a level: it walks to the spot (a path node plus an x offset),
 * faces the spot's direction and runs the behaviour the action creates.
 */
abstract class LevelAction(private val script: ScriptBase) {
    /**
     * The spot key is made from the level's name, so set the level before take, release or
     * isUsable.
     */
    private var level = LevelType.UNDEF
    private var turnInPlace = false

    fun getScript(): ScriptBase = script

    fun ownerScript(): ScriptBase = script

    fun getLevel(): LevelType = level

    fun setLevel(value: LevelType) {
        level = value
    }

    fun isTurnInPlace(): Boolean = turnInPlace

    fun setTurnInPlace(value: Boolean) {
        turnInPlace = value
    }

    /** Whether the spot's rule lets the animal go there now. */
    open fun isAvailable(): Boolean = true

    abstract fun createBehavior(): Script

    /**
     * One spot per action; getSpot hands out this same object, so changes through it reach the
     * action.
     */
    private val spot = SpotSpec()

    /** The spot: where it is and how it is used. */
    fun getSpot(): SpotSpec = spot

    fun setNode(value: Int) {
        spot.node = value
    }

    fun setSpotX(value: Float) {
        spot.x = value
    }

    fun setSpotOffsets(value: Array<Float>) {
        spot.offsets = value
    }

    fun setSpotDirection(value: Int) {
        spot.direction = value
    }

    fun setSteps(value: Array<SpotSpec.Step>) {
        spot.steps = value
    }

    fun setExclusive(value: Boolean) {
        spot.exclusive = value
    }

    fun setInterruptible(value: Boolean) {
        spot.interruptible = value
    }

    fun setStayAfter(value: Boolean) {
        spot.stayAfter = value
    }

    /** The spot's point (x, z): its node's position moved by the spot's x. */
    fun getSpotPoint(): Vec2 = script.pathSet.getNode(spot.node).position.add(Vec2(spot.x, 0f))

    /** Whether the point lies in the spot's stretch: within the offsets from the node, near its depth. */
    fun isAt(point: Vec2): Boolean {
        val node = script.pathSet.getNode(spot.node).position
        val dx = point.x() - node.x()
        // With no offsets, min and max are both 0, so only a point exactly at the node's x counts.
        // The order of the offsets does not matter.
        return dx >= (spot.offsets.minOrNull() ?: 0f) && dx <= (spot.offsets.maxOrNull() ?: 0f) &&
            abs(point.y() - node.y()) <= SpotSpec.DEPTH_TOLERANCE
    }

    /** The name the spot is held under: its level and node. */
    fun getSpotKey(): String = "${level.name}:${spot.node}"

    /** Whether the animal may go to the spot now: its rule allows it and no other animal holds it. */
    fun isUsable(): Boolean =
        isAvailable() && (!spot.exclusive || script.village.trailManager.isFree(getSpotKey(), script))

    /** Whether the script can use the spot: it is usable and its node is on the script's paths. */
    open fun canPlace(script: ScriptBase): Boolean = isUsable() && spot.node in script.pathSet.indices

    /** Holds the spot for the script; it lets go of any other spot it held. */
    fun take() = script.village.trailManager.take(getSpotKey(), script)

    /**
     * Uses the key built now; if the level or node changed since take, it releases a different
     * key.
     */
    fun release() = script.village.trailManager.release(getSpotKey(), script)
}
