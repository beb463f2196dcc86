/*
 * Brings the dog in: it takes the depth of map node 24, then goes 40 left of the global origin's x
 * in container coordinates and faces direction 2. It waits for targetZ, then runs to node 22 with
 * inertia off.
 */
package app.dog

import action.GaitAction
import action.MoveAction
import app.character.ScriptBase
import geom.Vec2
import stage.Actor

class RunInBehavior(
    actor: Actor,
    private val targetZ: Long,
) : DogFetchBehavior(actor) {
    override fun onQueueEmpty() = Unit

    override fun doStart() {
        resetState()
        val targetPoint = Vec2(.0f, .0f)
        val filter = map.findNode(24).position
        val point = filter.toArray()

        actor.setWorldZ(point[1])

        val transformedPoint = container.globalToLocal(targetPoint, targetPoint)
        actor.setScreenX(transformedPoint.toArray()[0] - 40)
        direction = 2
        sleep(targetZ)
        enqueue(GaitAction("run"))
        enqueue(MoveAction(22, MoveAction.MoveMode.MOVE))
        inertia = ScriptBase.InertiaMode.NO_INERTIA
    }
}
