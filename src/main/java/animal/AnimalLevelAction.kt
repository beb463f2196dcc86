/*
 * Level action for an animal script: the constructor sets its level, and createTurn builds the
 * owner's TurnTrack, turning in place when isTurnInPlace reports so.
 */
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
        val turn = ownerScript.TurnTrack(direction)
        turn.reverse = isTurnInPlace()
        return turn
    }
}
