package app.interaction

import action.AnimationAction
import app.character.ScriptBase
import app.grandpa.GrandpaBenchScene
import grandma.scene.GrandmaBenchScene

/**
 * A joint activity in which each script it drives plays one animation before the rest of its
 * queue, after its sit when that is still queued. Each animation holds its script until every
 * script has played its own, so the activity ends once every animation has played (a script that
 * has ended counts as played); cancelling it drops the animations not yet started.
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
            // A script that is not driven gets no animation and does not hold the others back.
            if (!drives(script)) continue
            val animation = JointAnimation(name)
            animations.add(script to animation)
            // With no sit queued, indexOfFirst gives -1, so the animation goes first in the queue.
            val sit = script.commands.indexOfFirst { it is GrandpaBenchScene.SitTask || (it as? GrandmaBenchScene.BenchAction)?.actionIndex == 0 }
            script.commands.add(sit + 1, animation)
        }
    }

    override fun onEnd() {
        for ((script, animation) in animations) script.commands.remove(animation)
    }

    private inner class JointAnimation(name: String) : AnimationAction(name) {
        override fun update(dt: Float) {
            // Holds without advancing until every entry has completed or its script has stopped.
            // An animation that has not started has no entry yet, so all wait for it.
            if (animations.all { (script, it) -> it.entry?.isComplete == true || !script.isRunning }) super.update(dt)
        }

        override fun onFinish() {
            // The last animation to finish ends the activity; cancel returns at once if it has
            // already ended.
            if (animations.all { (script, it) -> it.isFinished || !script.isRunning }) cancel()
        }
    }
}
