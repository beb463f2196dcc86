/*
 * Loops grandpa around the house. He starts at node 2 and waves. The scene repeats without
 * inertia, so each empty queue adds the same ten moves through nodes 9 to 20, then 3 and 2, ending
 * where he began.
 */
package app.grandpa

import action.MoveAction
import app.character.ScriptBase
import app.character.TurnableCharacter
import stage.Actor

class WalkAroundHouseScene(actor: Actor) : OutdoorHomeScene("grandpa_walk_around_house", actor, 0) {
    init {
        inertia = ScriptBase.InertiaMode.NO_INERTIA
        setRepeating(true)
    }

    override fun onStarted() {
        super.onStarted()
        // Called after super.onStarted, like in WanderScene.
        playUmbrellaAnimation()
    }

    override fun onQueueEmpty() {
        val mode = MoveAction.MoveMode.MOVE
        addCmd(MoveAction(9, mode))
        addCmd(MoveAction(12, mode))
        addCmd(MoveAction(14, mode))
        addCmd(MoveAction(15, mode))
        addCmd(MoveAction(10, mode))
        addCmd(MoveAction(11, mode))
        addCmd(MoveAction(13, mode))
        addCmd(MoveAction(20, mode))
        // Ends on 3 then 2 so the loop closes at the start position set in doStart.
        addCmd(MoveAction(3, mode))
        addCmd(MoveAction(2, mode))
    }

    override fun doStart() {
        setStartPosition(2)
        addCmd(WaveAction(1))
    }

    companion object
}
