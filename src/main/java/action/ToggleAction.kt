package action

/** Turns the slow walk on or off: while on, the actor walks at half its speed (to come up to someone). */
class ToggleAction(private val slow: Boolean) : SceneAction() {
    override fun getName(): String = "slow($slow)"

    override fun start() {
        // Turning the slow walk off sets the speed to 1, not to whatever it was before.
        script.walkSpeed = if (slow) SLOW_WALK else 1f
        finish()
    }

    companion object {
        const val SLOW_WALK = 0.5f
    }
}
