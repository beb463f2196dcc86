/*
 * Adds each frame's seconds as milliseconds until the duration is reached; a zero or negative
 * duration finishes in start, before any update.
 */
package action

/** Waits the given number of milliseconds. */
open class WaitCmd(private val durationMs: Int) : SceneAction() {
    private var elapsedMs = 0f

    override fun getName(): String = "wait($durationMs)"

    override fun start() {
        elapsedMs = 0f
        if (durationMs <= 0) finish()
    }

    override fun update(dt: Float) {
        elapsedMs += dt * 1000f
        if (elapsedMs >= durationMs) finish()
    }
}
