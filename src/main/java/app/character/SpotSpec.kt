package app.character

import kotlin.random.Random

/**
 * A spot of a level where an animal does something: a path node and an x from it, the stretch of x
 * (offsets from the node) that counts as being there, the direction to face there (0 keeps the
 * facing) and the ways of getting there. An exclusive spot takes one animal at a time; an
 * interruptible one ends its behaviour once its rule fails; with stayAfter the animal keeps the
 * spot after its behaviour, until it takes another.
 */
class SpotSpec {
    /** One way of getting to the spot (WALK, RUN or STROLL), chosen by its weight among the spot's. */
    class Step(val gait: Int, val weight: Int = 1)

    var node = -1
    var x = 0f
    var offsets: Array<Float> = arrayOf(0f, 0f)
    var direction = 0
    var steps: Array<Step> = arrayOf(Step(WALK))
    var exclusive = false
    var interruptible = false
    var stayAfter = false

    /** One of the steps, each with the chance its weight gives. */
    fun pickStep(random: Random = Random): Step {
        // Draws in [0, total weight); a total of zero or less is raised to 1 so nextInt gets a
        // positive bound. With weights 1 and 3, a draw of 0 picks the first and draws of 1 to 3
        // pick the second.
        var draw = random.nextInt(steps.sumOf { it.weight }.coerceAtLeast(1))
        for (step in steps) {
            if (draw < step.weight) return step
            draw -= step.weight
        }
        // Reached only when no weight covers the draw (all weights zero or negative); an empty
        // array falls back to a walk.
        return steps.firstOrNull() ?: Step(WALK)
    }

    companion object {
        /** Walks all the way. */
        const val WALK = 1

        /** Runs all the way. */
        const val RUN = 2

        /** Walks half the way, stops a while, then walks on. */
        const val STROLL = 3

        /** How far from its node's depth an animal still counts as at the spot. */
        const val DEPTH_TOLERANCE = 20f
    }
}
