/*
 * Places the cat 120 units left of path point 8, facing direction 2 and visible, and starts the
 * bird-catching animation four seconds in; the empty-queue handler adds nothing.
 */
package app.pet.idle

import stage.Actor

class CatchBirdBehavior(actor: Actor) : CatScript(actor) {
    init {
        isPersistent = true
    }

    override fun onQueueEmpty() {
    }

    override fun doStart() {
        startScript()
        val point = pathSet().point(8).toVec2()
        actor.worldX = point.coords[0] - 120
        actor.worldZ = point.coords[1]
        actor.direction = 2
        this.direction = 2

        actor.isVisible = true
        val entry = checkNotNull(playAnimationDefault(0, "scene/tree/up_catch_bird", false, false))
        // start at frame 120 of a 30 fps animation
        entry.trackTime = 120 / 30f
    }

}
