package animal

import character.LevelAction
import level.LevelInfo.LevelType

abstract class AnimalLevelAction(script: AnimalScript, level: LevelType) : LevelAction(script) {
    private val ownerScript: AnimalScript get() = getScript() as AnimalScript

    init {
        setLevel(level)
    }

    /*
        Creates a turn action for the owner script.
     */

    fun createTurn(direction: Int): AnimalScript.TurnTrack {
        // Built as an inner class of the owning script, so the turn acts on that script's actor.
        val turn = animal.TurnTrack(direction)
        // Copies the turn-in-place setting from this action.
        turn.reverse = isTurnInPlace()
        return turn
    }
}
