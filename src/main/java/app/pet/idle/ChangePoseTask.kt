/*
 * Brings the cat from its current pose to a target pose. It queues the transition animations at
 * the front of the owning script's commands, then ends at once so those animations run next.
 */
package app.pet.idle

import action.AnimationAction
import action.CallbackCmd
import action.SceneAction

class ChangePoseTask(
    private val targetPose: Pose
) : SceneAction() {

    override fun getName() = "CatChangePose"

    override fun start() {
        val current = getCat().pose
        // When the poses are equal nothing is queued. Otherwise pose is only set by the final
        // callback, after the animations have run.
        if (current == targetPose) {
            complete(); return
        }

        // Build the sequence of SceneActions that represent each pose transition
        val steps = mutableListOf<SceneAction>()
        // The steps rely on the Pose ordering. For example, SIT to LIE_BACK queues sit_to_rest
        // then rest_to_back, and LIE_BACK to STAND queues back_to_rest, rest_to_sit and sit/end.
        if (current < targetPose) {
            if (current == Pose.STAND) steps += AnimationAction("sit/start")

            if (current <= Pose.SIT && targetPose >= Pose.LIE_REST)
                steps += AnimationAction("lie/rest/sit_to_rest")

            if (current <= Pose.LIE_REST && targetPose == Pose.LIE_BACK)
                steps += AnimationAction("lie/back/rest_to_back")
        } else if (current > targetPose) {
            if (current == Pose.LIE_BACK && targetPose <= Pose.LIE_REST)
                steps += AnimationAction("lie/back/back_to_rest")

            if (current >= Pose.LIE_REST && targetPose <= Pose.SIT)
                steps += AnimationAction("lie/rest/rest_to_sit")

            if (current >= Pose.SIT && targetPose == Pose.STAND)
                steps += AnimationAction("sit/end")
        }

        // Add final pose assignment
        steps += CallbackCmd { getCat().pose = targetPose }

        // Make the current task wait for them by queuing them first
        script.commands.addAll(0, steps)

        complete()
    }

    fun getCat() = script.actorView as Cat
}
