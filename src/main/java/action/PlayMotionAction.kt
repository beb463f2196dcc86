package action

/**
 * Plays the motion that carries an animal from one level to another (onto the bench, up the
 * tree): the animation of the surface's actor, while the animal moves to the new depth.
 */
class PlayMotionAction(
    private val actorName: String,
    private val trackName: String,
    private val targetZ: Float,
    private val animationName: String,
) : SceneAction() {
    private var startZ = 0f

    override fun getName(): String = "$trackName($actorName:$animationName)"

    override fun start() {
        // The starting depth is kept, so the depth moves from there to targetZ.
        startZ = script.actor.worldZ
        script.stopMoving()
        script.playAnimationDefault(0, animationName, false)
    }

    override fun update(dt: Float) {
        val entry = script.tracks[0]
        // Depth follows the track's progress: 1 s into a 2 s track, with startZ 100 and targetZ
        // 300, gives 200. A missing entry or zero duration jumps straight to targetZ.
        val progress = if (entry == null || entry.trackDuration <= 0f) 1f else (entry.trackTime / entry.trackDuration).coerceIn(0f, 1f)
        script.actor.worldZ = startZ + (targetZ - startZ) * progress
        if (entry == null || entry.isComplete) finish()
    }
}
