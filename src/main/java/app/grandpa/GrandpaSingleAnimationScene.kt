/*
 * Plays one given animation as an outdoor home scene and queues nothing further afterwards. For
 * "sleigh/idle" alone, the head turns randomly forward and two head animations get a 7 to 14
 * second delay.
 */
package app.grandpa

import action.AnimationAction
import stage.Actor
import app.character.TurnableCharacter
import moods.HeadAnimations
import util.MathUtils

class GrandpaSingleAnimationScene(
    actor: Actor,
    private val animation: String,
    priority: Int,
) : OutdoorHomeScene("grandpa_single_animation", actor, priority) {

    override fun doStart() {
        addCmd(AnimationAction(animation, false, true))
        if (animation == animations[0]) setHeadMode(TurnableCharacter.HeadMode.RANDOM_FORWARD)
        startScript()
        actor.isVisible = false
        super.doStart()
    }

    /**
     * Queues nothing when the queue empties, so the scene does no more after its one animation.
     */
    override fun onQueueEmpty() = Unit
    override fun getHeadDelay(headAnim: String): Float =
        if (animation == animations[0]) {
            // Only names()[1] and "head" get the random delay; other head animations wait 1.
            if (headAnim == HeadAnimations.names()[1] || headAnim == "head") MathUtils.randomFloat(7f, 14f) else 1f
        } else super.getHeadDelay(headAnim)

    /**
     * Declared after the methods that read it; it is initialized in the constructor before doStart
     * runs.
     */
    private val animations = arrayOf("sleigh/idle")

    companion object
}
