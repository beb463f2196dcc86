package controller

import rs.lib.mp.gl.actor.BaseActor
import landscape.LandscapeView
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

/**
 * The house's door: plays the door's animations in step with the characters that go in and out,
 * and knows whether it stands open.
 */
class DoorController(private val door: SpineObject, private val view: LandscapeView) {
    /**
     * Only setOpen and close change this; playing door animations leaves it as it is.
     */
    private var open = false

    /**
     * Plays the door animation at the given speed; returns its entry, or null when there is none.
     * A looping one (the idle) asked for while a one-off still plays (the door opening for a
     * character) follows it.
     */
    fun play(name: String, speed: Float, loop: Boolean = false): SpineTrackEntry? {
        // A missing animation leaves whatever plays on the door untouched.
        if (!door.getState().hasAnimation(name)) return null
        val current = door.getState().getCurrent(0)
        // Queuing the loop lets an unfinished one-off, such as the door opening, finish instead of
        // being cut off.
        if (loop && current != null && !current.loop && !current.isComplete) return queue(name, speed, true)
        // Replaces what plays on track 0 at once.
        return door.getState().setAnimation(0, name, loop).also { it.timeScale = speed }
    }

    /** Plays the door animation after the one playing. */
    fun queue(name: String, speed: Float, loop: Boolean = false): SpineTrackEntry =
        door.getState().addAnimation(0, name, loop, 0f).also { it.timeScale = speed }

    fun hasAnimation(name: String): Boolean = door.getState().hasAnimation(name)

    fun isOpen(): Boolean = open

    fun setOpen(value: Boolean) {
        open = value
    }

    fun close() = setOpen(false)

    fun dispose() {
        // Stops the door's animations; the open flag keeps its value.
        door.getState().clearTracks()
    }


    /** Plays the door animation; the same as play. */
    fun playAnimation(name: String, speed: Float, loop: Boolean = false): SpineTrackEntry? = play(name, speed, loop)

    /** The actor that shows the door, whose depth the door scenes are drawn against. */
    fun target(): BaseActor? = door.getParent() as? BaseActor


    /** The same as play. */
    fun setAnimation(name: String, speed: Float, loop: Boolean = false): SpineTrackEntry? = play(name, speed, loop)
}
