/*
 * Test script that makes the cat shuttle between nodes 5 and 1, walking and then running. Because
 * isLooping is set, it starts over whenever its queue runs dry, and it stays visible when it
 * finishes.
 */
package app.pet.idle

import action.MoveAction
import action.RunAnimAction
import stage.Actor
import animal.AnimalTimer
import app.character.ScriptBase.InertiaMode
import geom.Vec2

class WalkRunScript(actor: Actor) : CatScript(actor) {

    init {
        isLooping = true
        setDisappearOnFinish(false)
        inertia = InertiaMode.NO_INERTIA
    }

    override fun onQueueEmpty() {
        idleTimer?.resume()
    }

    override fun doFinish() {
        idleTimer?.pause()
    }

    override fun doStart() {
        startScript()
        queueWalkAndRunCycles()
    }

    private fun queueWalkAndRunCycles() {
        val nodes  = arrayOf(5, 1)
        val offsets = arrayOf(50f, -50f)
        moveToNode(nodes[0])
        direction = 2
        val totalSteps = 101
        // Cycle i walks to nodes[i % 2] with its offset, then runs to the other node; for i=0 it
        // walks to node 5 at +50, then runs to node 1.
        for (i in 0..<totalSteps) {
            addCmd(RunAnimAction("walk"))
            val goto = MoveAction(nodes[i % 2], Vec2(offsets[i % 2], 0f))
            goto.setStopAtEnd(true)
            addCmd(goto)
            addCmd(RunAnimAction("run"))
            val runGoto = MoveAction(nodes[(i + 1) % 2], Vec2())
            runGoto.setStopAtEnd(true)
            addCmd(runGoto)
        }
    }

    private var idleTimer: AnimalTimer? = null
}
