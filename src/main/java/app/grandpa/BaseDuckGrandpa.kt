package app.grandpa

import geom.Vec2
import geom.Vec3
import sound.Sound
import stage.Actor

/**
 * Base of grandpa's scenes in the water: the props of the scene (splashes), movement driven by a
 * velocity that eases towards a target, playback at a speed of the scene's own, and sounds.
 */
abstract class BaseDuckGrandpa(name: String, actor: Actor, index: Int) : OutdoorHomeScene(name, actor, index) {
    /** The time scale the tracks advance with while advance() waits for them. */
    protected var playbackSpeed = 1f

    /**
     * Draws come from the scene's seeded sequence.
     */
    protected val randomizer: util.Random
        get() = seededRandom

    /** Loads a prop of the scene that plays the animation given, looping; see loadSkeleton. */
    protected fun createSpineActor(name: String, animation: String, scale: Float): Actor = loadSkeleton(name, animation, scale) {}

    protected fun moveToNodeOffset(node: Int, x: Float, z: Float) = moveToNodeOffsetVec(node, Vec2(x, z))

    protected fun clearQueue() = clearCommands()

    /** Queues the walk out of the house. */
    protected fun enterHomeIn() = addHomeOutBehaviors()

    /** Eases the velocity towards the target (x, z) at the rate given, and moves the actor by it. */
    protected fun moveToPoint(target: Vec2, rate: Float, dt: Float) = approachVelocity(Vec3(target.x(), 0f, target.y()), rate, dt)

    /** Plays the track at playbackSpeed and finishes the running command once it has completed. */
    protected fun advance(trackIndex: Int, dt: Float) {
        // The scale is set on every advance, so a change to playbackSpeed applies from the next
        // frame. A missing track skips the scale, but updateTrack still runs.
        tracks[trackIndex]?.timeScale = playbackSpeed
        updateTrack(trackIndex, dt)
    }

    /** Plays the sound after the delay (ms), if the scene is still running then. */
    protected fun playDelayedSound(delayMs: Long, sound: Sound) {
        // Checked when the delay runs out, so a scene that has ended in the meantime stays silent.
        village.getScheduler().postDelayed({ if (isRunning) playSound(sound) }, delayMs)
    }

    companion object {
        /** The skins grandpa swims in. */
        val animSuffixes = nakedSkins
    }
}
