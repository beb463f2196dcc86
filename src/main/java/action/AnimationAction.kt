package action

import rs.lib.mp.spine.SpineTrackEntry

/**
 * Plays an animation on track 0, after the one playing when queued, and finishes once it has
 * played through (a looping one keeps playing after); a last one ends its script with it.
 */
open class AnimationAction(
    private val animationName: String,
    private val queue: Boolean = false,
    private val last: Boolean = false,
    private val loop: Boolean = false,
) : SceneAction() {
    protected var entry: SpineTrackEntry? = null

    override fun getName(): String = "animation($animationName)"

    override fun start() {
        // The actor is shown first, so an actor hidden by an earlier final move is seen playing.
        script.actor.isVisible = true
        entry = script.playAnimationDefault(0, animationName, loop, queue)
    }

    /** Without an entry of its own (a subclass that played the animation itself), the action follows track 0. */
    override fun update(dt: Float) {
        val played = entry ?: script.tracks[0]
        // A missing entry counts as played through, so the action never waits on an empty track.
        if (played == null || played.isComplete) {
            finish()
            // The action finishes before it ends its script.
            if (last) script.finish()
        }
    }
}
