package app.interaction

import action.AnimationAction
import app.character.ScriptBase

/**
 * A joint activity in which each script it drives plays one animation before the rest of its
 * queue. The activity ends once
 * every animation has played; cancelling it drops the animations not yet started.
 */
abstract class JointAnimationState(
    first: ScriptBase,
    second: ScriptBase,
    mode: Mode,
    firstAnimation: String,
    secondAnimation: String,
) : ActionState(first, second, mode) {
    private val animations = ArrayList<Pair<ScriptBase, JointAnimation>>()

    init {
        for ((script, name) in listOf(first to firstAnimation, second to secondAnimation)) {
            if (!drives(script)) continue
            val animation = JointAnimation(name)
            animations.add(script to animation)
            script.commands.add(0, animation)
        }
    }

    override fun onEnd() {
        for ((script, animation) in animations) script.commands.remove(animation)
    }

    private inner class JointAnimation(name: String) : AnimationAction(name) {
        override fun onFinish() {
            if (animations.all { it.second.isFinished }) cancel()
        }
    }
}
