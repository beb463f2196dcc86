/*
 * Places the cat 100 units left of and 300 units deeper than path point 23, facing direction 1 and
 * visible, and queues the yawn animation again whenever the queue empties.
 */
package app.pet.idle

import action.AnimationAction
import stage.Actor

class YawnBehavior(actor: Actor) : CatScript(actor) {
    init {
        isPersistent = true
    }

    override fun doStart() {
        startScript()
        val point = pathSet().point(23).toVec2()
        actor.worldX = point.coords[0] - 100
        actor.worldZ = point.coords[1] + 300
        actor.direction = 1
        this.direction = actor.direction

        actor.isVisible = true
    }

    override fun onQueueEmpty() {
        addCmd(AnimationAction("idle/yawns_in_profile", true))
    }

}
