package action

/** Switches the gait the actor walks with, "walk" or "run". */
class RunAnimAction(private val gait: String) : SceneAction() {
    override fun getName(): String = "gait($gait)"

    override fun start() {
        // Any name other than "run" selects walking.
        if (gait == "run") script.runAnimation() else script.walkAnimation()
        finish()
    }
}
