package chicken

import action.AnimationAction
import action.PauseAction
import action.WaitCmd
import app.character.ScriptBase
import app.character.VillageLifePart
import landscape.LandscapeView
import stage.Actor
import kotlin.random.Random

/**
 * The village's chickens: one to four hens and roosters for the rest of the five birds, so either
 * may be the most, that wander between the chicken spots and peck, run to feed that is scattered
 * for them, and keep to the coop at night.
 */
class ChickenFlock(private val view: LandscapeView) {
    /** A bird of the flock; its type tells hens from the rooster. */
    class Chicken(view: LandscapeView, private val typeId: Int) : Actor(view) {
        init {
            name = "chicken"
            setSkeletonFiles(arrayOf(if (typeId == ROOSTER) "rooster.skel" else "chicken.skel"))
        }

        fun getTypeId(): Int = typeId
    }

    /** Walks from spot to spot and pecks; fed, it runs to the feed first. */
    private class PeckScript(actor: Actor, private val spots: List<Int>) : ScriptBase("chicken_peck", actor, 0) {
        fun runTo(node: Int) {
            // Drops the queued wandering so the run to the feed comes next.
            clearCommands()
            runAnimation()
            addCmd(PauseAction(node))
            addCmd(AnimationAction("peck"))
        }

        override fun doStart() {
            startScript()
        }

        override fun onQueueEmpty() {
            walkAnimation()
            addCmd(PauseAction(spots[Random.nextInt(spots.size)]))
            addCmd(AnimationAction("peck"))
            // Waits 500 to 2999 ms, as the upper bound is exclusive.
            addCmd(WaitCmd(Random.nextInt(500, 3000)))
        }
    }

    private val part = view.getLandscape().getLifePart() as VillageLifePart
    private val chickens = ArrayList<Chicken>()

    init {
        val spots = part.chickenSpots
        // 1 to 4 hens. Birds at index hens and above are roosters, so hens = 3 gives birds 0 to 2
        // as hens and 3 and 4 as roosters.
        val hens = Random.nextInt(1, BIRDS)
        for (i in 0 until BIRDS) {
            val bird = Chicken(view, if (i >= hens) ROOSTER else HEN)
            // Spots are reused in turn when there are fewer than five; at least one spot is
            // needed, or the modulo fails.
            val spot = part.pathSet.getNode(spots[i % spots.size]).position
            bird.worldX = spot.x()
            // A node position's y is the bird's depth z.
            bird.worldZ = spot.y()
            part.getContainer().addChild(bird)
            chickens.add(bird)
        }
    }

    /** Lets the birds wander. */
    fun start() {
        for (bird in chickens) bird.runScript(PeckScript(bird, part.chickenSpots))
        // Sets the night visibility right away rather than waiting for the first update.
        update()
    }

    /** Follows the light: at night the birds are in the coop. */
    fun update() {
        val night = view.getContext().getLight().isNight()
        for (bird in chickens) bird.isVisible = !night
    }

    fun forEachAnimal(action: (Chicken) -> Unit) = chickens.forEach(action)

    /** The last rooster, which keeps close to the others. */
    fun chickenActor(): Actor = chickens.last()

    /** Scatters feed at the path node: every bird runs there and pecks. */
    fun scatterFeed(node: Int) {
        // Birds whose script is not a PeckScript, as before start, ignore the feed.
        for (bird in chickens) (bird.script as? PeckScript)?.runTo(node)
    }

    fun feed(node: Int) = scatterFeed(node)

    fun dispose() {
        // Skips birds already disposed; clearing makes a second call do nothing.
        for (bird in chickens) if (!bird.isDisposed) bird.dispose()
        chickens.clear()
    }

    companion object {
        const val HEN = 25
        const val ROOSTER = 26
        private const val BIRDS = 5
    }
}
