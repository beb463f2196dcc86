/*
 * Counts frame time against the duration while the idle animation loops; start zeroes the count,
 * so a rebound action idles again.
 */
package action

/** Stands still with the idle animation for a while, then finishes. */
class IdleAction(private val durationMs: Int = DEFAULT_DURATION_MS) : SceneAction() {
    private var elapsedMs = 0f

    override fun getName(): String = "idle($durationMs)"

    override fun start() {
        elapsedMs = 0f
        script.stopMoving()
        script.playAnimationDefault(0, ANIMATION, true)
    }

    override fun update(dt: Float) {
        // dt is in seconds: at 0.5 s per frame, 1500 ms ends on the third update.
        elapsedMs += dt * 1000f
        if (elapsedMs >= durationMs) finish()
    }

    companion object {
        const val ANIMATION = "idle"
        const val DEFAULT_DURATION_MS = 1500
    }
}
