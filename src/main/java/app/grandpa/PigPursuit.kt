/*
 * Runs a scene in which the actor chases the pig through a path built from one of two village spot
 * lists. init builds the path from the route chosen on first access. doStart places the actor at a
 * screen edge, pushes it 240 units further out and queues a run followed by a pause keyed to an
 * end of the route. Each update plays a random pig sound at intervals and keeps the pig visible
 * 200 units from the actor on the side set by direction. An empty queue resets the scene, and
 * finishing removes the pig from village content.
 */
package app.grandpa

import chance.RandomPicker
import stage.Actor
import geom.Vec2
import util.DirectionUtils
import rs.lib.mp.spine.SpineObject
import action.PauseAction
import action.ResetAction
import action.RunAnimAction
import kotlin.random.Random

class PigPursuit(actor: Actor) :
    OutdoorHomeScene("grandpa_pig_pursuit", actor, 0) {

    private val spine: SpineObject = village.pigActor.spineObject
    private var nextSoundTime = 0f
    /**
     * Declared before init, so the delegate exists when init reads route to build pathSet.
     */
    private val routeLazy = lazy { pickRoute() }
    private val random = RandomPicker(2)

    init {
        pathSet = village.cache.buildPath(route)
        // This vertical offset is added to the path's nearest point when doStart positions the
        // actor.
        targetOffset.data()[1] = -30f
    }

    private fun pickRoute(): List<Int> {
        val route = if (seededRandom.nextBoolean()) village.chickenSpots else village.grazingSpots
        return route
    }

    /**
     * Returns route list path.
     */
    private val route: List<Int>
        get() = routeLazy.value

    override fun onStarted() {
        super.onStarted()
        village.pigActor.doWhenReady {
            spine.setAnimation(0, "run", true)
        }
    }

    override fun doFinish() {
        super.doFinish()
        // Only removes the pig when it is currently attached to a stage.
        if (village.pigActor.stage != null) {
            village.content.removeChild(village.pigActor)
        }
    }

    override fun onQueueEmpty() {
        addCmd(ResetAction())
    }

    override fun doStart() {
        startScript()
        addCmd(RunAnimAction("run"))
        // nextInt(2) gives 0 or 1, so side is -1 or 1.
        val side = seededRandom.nextInt(2) * 2 - 1
        // For side 1 the start is the left edge at x 0; for side -1 it is the stage's right edge.
        val pos = Vec2(if (side > 0) 0f else landscapeView.getViewport().stage.getWidth().toFloat(), 0f)
        // Each pass reads the position changed by the previous one, so the nearest path point is
        // re-evaluated five times.
        repeat(5) {
            val point = pathSet.nearestPoint(actorView.worldPositionXZ)
            actorView.worldZ = point.data()[1] + targetOffset.data()[1]
            actorView.screenX = container.globalToLocal(pos).data()[0]
        }

        // For side 1 this subtracts 240, pushing the actor further off the left edge; for side -1
        // it adds 240.
        actorView.worldX -= side * 240f
        direction = DirectionUtils.fromSign(side)
        // He walks to a node at an end of the spot list: the last one when entering from the
        // left, the first when entering from the right.
        addCmd(PauseAction(if (side > 0) route.last() else route.first()))
    }

    override fun onUpdate(deltaMs: Long) {
        super.onUpdate(deltaMs)
        if (elapsedTime > nextSoundTime) {
            val i = random.next(5) + 1
            val voice = "pig$i.ogg"
            playSound(voice)
            // Waits 1 to 3 units of elapsedTime before the next sound, using the unseeded Random
            // rather than seededRandom.
            nextSoundTime = elapsedTime + Random.nextInt(1, 4)
        }
        val pig = village.pigActor
        pig.visible = true
        pig.direction = actorView.direction
        pig.worldPosition = actorView.worldPosition
        // Direction 2 places the pig 200 units toward positive x; any other direction places it
        // toward negative x.
        if (direction == 2) {
            pig.worldX += 200f
        } else {
            pig.worldX -= 200f
        }
    }

    companion object
}
