package app.village.cow

import action.SceneAction
import animal.AnimalScript
import app.actor.KmActor
import rs.core.severe
import rs.lib.mp.spine.SpineTrackEntry

/**
 * What the cow does: it walks slowly with "walk/default" whatever the angle, stands, grazes and
 * moos. Track 0 plays the body; tracks 1 and 2 play steps and grazing over the standing pose.
 */
abstract class CowScript(actor: KmActor) : AnimalScript("cow", actor) {
    /**
     * The cow's own animations: 0 and 1 the two steps of a walk on the spot, 2 the grazing loop
     * with 3 and 4 its start and end, 5 to 8 the steps played over the standing pose.
     */
    protected val animNames = arrayOf(
        "walk/step_1",
        "walk/step_2",
        "tracks/graze/default",
        "tracks/graze/start",
        "tracks/graze/end",
        "tracks/step/1",
        "tracks/step/2",
        "tracks/step/3",
        "tracks/step/4",
    )

    /**
     * Draws come from the script's seeded sequence.
     */
    protected val random: util.Random
        get() = seededRandom

    /** The animations the cow's body has. */
    protected open fun allowedAnimations(): Set<String> = setOf(
        "walk/default", "walk/stay", "walk/default_head", "walk/turn", "idle/moo_1", "idle/moo_2_big",
    ) + animNames.drop(2)

    override fun onStart() {
        super.onStart()
        walkAnimation()
        // The cow starts out standing, looped on track 0.
        playAnimation(0, "walk/stay", true)
    }

    override fun playAnimation(
        trackIndex: Int,
        name: String,
        loop: Boolean,
        useSlot: Boolean,
        channel: Boolean,
        mixDuration: Float,
        timeScale: Float,
        clearAfter: Boolean,
    ): SpineTrackEntry? {
        // A name outside the set is reported but still played; an empty name is not checked.
        if (name.isNotEmpty() && name !in allowedAnimations()) severe("=== ${actor.name}: the cow has no animation $name")
        return super.playAnimation(trackIndex, name, loop, useSlot, channel, mixDuration, timeScale, clearAfter)
    }

    /** The cow walks with one animation whatever the angle. */
    override fun walkAnimFor(angle: Float, z: Boolean): String = "${getBaseAnim()}/default"

    /** The cow starts and stops walking with no transition between. */
    override fun getTransitionAnims(from: String, to: String): Array<String>? = null

    /** Finishes the running command once the track has played through. */
    protected fun completeOnTrackEnd(trackIndex: Int, dt: Float) = updateTrack(trackIndex, dt)

    /** The cow stops and moos: the animation given plays to its end, with its sound. */
    class MooAction(private val animation: String) : SceneAction() {
        override fun getName(): String = "moo($animation)"

        override fun start() {
            script.stopMoving()
            script.playAnimation(0, animation, false)
            // The sound is named after the last path segment: idle/moo_1 plays cow/moo_1.ogg.
            script.playSound("cow/${animation.substringAfterLast('/')}.ogg")
        }

        // Never finishes in start; the command ends once track 0 has played through.
        override fun update(dt: Float) = script.updateTrack(0, dt)
    }
}
