package character

import app.character.ScriptBase
import level.LevelInfo.LevelType
import scripting.Script

/**
 * What an animal does at a spot of a level: it walks to the spot (a path node plus an x offset),
 * faces the spot's direction and runs the behaviour the action creates.
 */
abstract class LevelAction(private val script: ScriptBase) {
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
}
