package grandma

import app.actor.KmActor
import grandma.scene.GrandmaBenchScene
import grandma.scene.GrandmaCoffeeScene
import grandma.scene.ScriptGrandmaMilkCow
import landscape.LandscapeView
import scripting.Script
import yo.nativeland.village.VillageLandscape

/**
 * Grandma: now and then she comes out of the house to sit on the bench or to drink her coffee in
 * the yard, and she milks the cow or poses for grandpa's painting when asked.
 */
class GrandmaCharacter(view: LandscapeView) : KmActor(view) {
    init {
        name = "grandma"
        setAssetId("grandma")
        setSkeletonFiles(arrayOf("grandma.skel"))
        setDefaultAnimation("walk/0")
        isVisible = false
    }

    /**
     * 30 to 120 seconds between her outings.
     */
    override val pauseMs: LongRange = 30_000L..120_000L

    /** Her next outing: the bench twice as often as her coffee; none while it rains. */
    override fun nextScript(): Script? = when {
        // In the rain she does not go out.
        isRaining() -> null
        // nextInt(3) gives 0, 1 or 2; 0 and 1 mean the bench, so it is two outings in three.
        random.nextInt(3) < 2 -> GrandmaBenchScene(this, 0)
        else -> GrandmaCoffeeScene(this)
    }

    /** Whether the village's rain is up (the scenes' "rain" message). */
    private fun isRaining(): Boolean =
        (landscapeView?.getLandscape() as? VillageLandscape)?.getLifePart()?.effectScheduler?.isRunning("rain") == true

    /** Goes out at once, to the bench or to her coffee (in the rain only for a pause). */
    fun startAction() = stopAndThen { start() }

    /** Milks the cow; the mask goes to the scene (bit 1: both start on the spot). */
    fun startMilking(mask: Int) = stopAndThen { runChained(ScriptGrandmaMilkCow(this, mask)) }

    /**
     * Sits on the bench and poses as the Mona Lisa; onPose is told as the pose begins. The mask
     * goes to the scene (bit 1: she starts on the bench).
     */
    fun startMona(mask: Int, onPose: () -> Unit) = stopAndThen {
        val scene = GrandmaBenchScene(this, MONA_STATE, mask)
        runChained(scene)
        // The callback is queued before the pose commands, so onPose runs as the pose begins.
        scene.addCallback { onPose() }
        // The pose begins with "monalisa/start", then MONA_POSES runs of the idle.
        scene.addCmd(scene.BenchAction(MONA_START))
        repeat(MONA_POSES) { scene.addCmd(scene.BenchAction(MONA_IDLE)) }
    }

    /** The test: she sits on the bench at once. */
    fun startTest() = runChained(GrandmaBenchScene(this, 0, 1))

    private companion object {
        /** A bench state other than 0: no idling or interaction, she keeps her pose. */
        const val MONA_STATE = 1

        /** Indices of "monalisa/start" and "monalisa/idle" among the bench animations. */
        const val MONA_START = 7
        const val MONA_IDLE = 8
        // Six idle runs after the start; the pose ends when they are done.
        const val MONA_POSES = 6
    }
}
