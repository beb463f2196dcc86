/*
 * Builds grandpa's outdoor workout as a queue of commands. doStart picks a start node and offset,
 * then appends the autumn routine or a routine chosen by variant, followed by closing commands.
 * The routines shuffle the exercise order and draw random repeat counts, and inner actions drive
 * clips on track 0 directly. The wheel and moonwalk actions move the actor themselves, while the
 * overrides tell the base scene how to handle move speed, time scale, head turns and rotation for
 * these clip names. The two moonwalk actions share the offset and trackMoonwalk fields, so
 * MoonwalkRightTrack must start before MoonwalkLeftTrack.
 */
package app.grandpa

import action.AnimationAction
import action.PauseAction
import action.ResetAction
import action.SceneAction
import action.StopAction
import app.character.PathSet
import geom.Vec2
import behavior.Mood
import util.DirectionUtils
import app.util.RandomSource
import stage.Actor
import kotlin.random.Random
import rs.lib.mp.spine.SpineTrackEntry

/**
 * In doStart, variant 0 queues the fitness routine, 1 the full workout and 2 the lotus routine;
 * any other value queues no routine, only the closing commands.
 */
class GrandpaWorkoutScene(actor: Actor, private val variant: Int, private val mood: Mood, layer: Int = 0) : OutdoorHomeScene("grandpa_workout", actor, layer) {
    /**
     * Every routine below looks clips up by index into this array: 0 to 2 are the wheel clips, 4
     * is the sweat clip and 17 the closing breath, so reordering it changes all of them.
     */
    private val animationNames: Array<String>
    /**
     * Holds the world position captured by MoonwalkRightTrack.start; both moonwalk updates
     * interpolate between its x and 70 units less.
     */
    private var offset: Vec2
    /**
     * Reciprocal of speedScale, taken once at construction; with speedScale 2 it is 0.5.
     */
    private val inverseSpeedScale: Float
    /**
     * Entry of the moon_walk clip now playing; each moonwalk start overwrites it, and each update
     * reads its track times.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry
    /**
     * Only the value autumn has an effect: it swaps the walk suffix and makes doStart queue the
     * autumn routine in place of a variant.
     */
    private var theme: String? = null

    init {
        offset = Vec2()
        inverseSpeedScale = 1.0f / this.speedScale
        animationNames = arrayOf("fitness/wheel/wheel_idle", "fitness/wheel/wheel_start", "fitness/wheel/wheel_finish", "fitness/lotos_face_finish", "mini_scene/sweat", "fitness/headstand", "fitness/workout_1", "fitness/workout_2", "fitness/workout_3", "fitness/workout_4", "fitness/press_finish", "fitness/workout_plank_finish", "fitness/slopes", "fitness/sit_up1", "fitness/moon_walk", "fitness/press_start", "fitness/workout_plank_start", "fitness/breath_after_workout", "fitness/lotos_position_start", "fitness/lotos_position_idle", "fitness/lotos_position_finish", "fitness/lotos_face_start", "fitness/lotos_face_idle","fitness/lotos_face_idle_levetation")
        // The mood kind picks the suffix: a random entry of walkAnimSuffices when naked, sport or
        // sport2 otherwise; setTheme can replace it later.
        setWalkAnimSuffix(if (theme == "autumn") {
            "naked_flowers"
        } else {
            when (mood.kind) {
                Mood.Kind.NAKED -> OutdoorHomeScene.Companion.walkAnimSuffices.random()
                Mood.Kind.HEADBAND -> "sport"
                Mood.Kind.WINTER_HAT -> "sport2"
            }
        })
    }

    /**
     * Any value other than autumn leaves the current walk suffix in place, so clearing the theme
     * does not restore the mood-based suffix.
     */
    fun setTheme(k: String?) {

        theme = k
        if (k == "autumn") setWalkAnimSuffix("naked_flowers")
    }

    /** The path network the scene walks on. */
    private fun getPath(): PathSet = pathSet

    /** Puts grandpa at a path node, shifted by the offset, at once. */
    private fun moveTo(node: Int, offset: Vec2) = moveToNodeOffsetVec(node, offset)

    /** Finishes the running command once the track has played. */
    private fun advance(trackIndex: Int, dt: Float) = updateTrack(trackIndex, dt)

    protected override fun getMoveSpeed(animName: String, progress: Float): Float {
        // The speed scales with the actor's speed. The finish animation only moves during the
        // first 60% of its progress.
        return if (animName == animationNames[0]) {
            // wheel_idle moves four times as fast as wheel_start: at actor speed 1 that is 2
            // against 0.5.
            2.0f * actorView.getSpeed()
        } else if (animName == animationNames[1]) {
            0.5f * actorView.getSpeed()
        } else if (animName == animationNames[2]) {
            if (progress < 0.6f) {
                2.0f * actorView.getSpeed()
            } else {
                0.0f
            }
        } else {
            super.getMoveSpeed(animName, progress)
        }
    }

    /**
     * The lotus clips, including the face finish, return false, so no head turn is requested while
     * they play; all other names defer to the base.
     */
    protected override fun needsHeadTurn(v: String): Boolean {
        return if (listOf(animationNames[3], animationNames[18], animationNames[19], animationNames[20], animationNames[21], animationNames[22], animationNames[23]).contains(v)) {
            false
        } else {
            super.needsHeadTurn(v)
        }
    }

    /**
     * Does nothing when the queue runs out; for non-autumn runs, doStart already queues the
     * closing pause, stop, direction reset and reset.
     */
    override fun onQueueEmpty() {
    }

    protected override fun doStart() {
        var position = Vec2(0.0f)
        var mode: Int
        // The coin flip runs only for variant 2 because && short-circuits, so other variants take
        // one fewer value from seededRandom before the branches below.
        val modeEight = variant == 2 && seededRandom.nextInt(2) == 0
        if (theme == "autumn") {
            // For autumn, the start is a quarter of the sum of the positions of points 0 and 2,
            // with component 0 then forced to 0, at node 0.
            position = getPath().getPoint(0).position.add(getPath().getPoint(2).position).mul(0.25f)
            position.getData()[0] = 0.0f
            mode = 0
        } else if (modeEight) {
            mode = 8
        } else if (seededRandom.nextInt(2) == 0) {
            mode = 9
        } else {
            // u lies in [0.2, 0.5); a draw of 0.5 gives u = 0.35, which scales the summed
            // positions of points 0 and 2.
            val u = 0.2f + seededRandom.nextFloat() * 0.3f
            position = getPath().getPoint(0).position.add(getPath().getPoint(2).position).mul(u)
            mode = 0
        }
        // With mask 1 set, grandpa is placed at once; otherwise the home-out behaviours, an
        // optional stretch and a pause at the chosen node and offset are queued first.
        if (hasMask(1)) {
            moveTo(mode, position.copy())
        } else {
            addHomeOutBehaviors()
            if (mood.needsStretch() && !isHandActive()) {
                addCmd(StretchAction())
            }
            addCmd(PauseAction(mode, position.copy()))
        }
        // Autumn returns before the closing commands below, so its queue ends with the slopes
        // clip.
        if (theme == "autumn") {
            playAutumnSequence()
            return
        }
        when (variant) {
            0 -> playFitnessSequence()
            1 -> buildWorkoutSequence()
            2 -> playLotosSequence()
        }
        addCmd(PauseAction(2))
        addCmd(StopAction())
        addCmd(ResetDirectionCmd())
        addCmd(ResetAction())
    }

    private fun playAutumnSequence() {
        // Zero steps skips the idle loop, so the wheel runs start then finish, followed by slopes.
        addCmd(WheelTrack(0))
        addCmd(AnimationAction(animationNames[12]))
    }

    private fun playFitnessSequence() {
        var index = 0
        // The order comes from shuffled(), which uses Kotlin's default Random, while the sweat
        // chance below draws from seededRandom.
        for (a in (0..3).shuffled()) {

            val i = a
            when (i) {
                0 -> {
                    addCmd(TurnCharacterCmd(DirectionUtils.randomDirection()))
                    addCmd(AnimationAction(animationNames[6]))
                }
                1 -> {
                    addCmd(TurnCharacterCmd(DirectionUtils.randomDirection()))
                    addCmd(AnimationAction(animationNames[7]))
                }
                2 -> {
                    addCmd(TurnCharacterCmd(DirectionUtils.randomDirection()))
                    addCmd(AnimationAction(animationNames[8]))
                }
                3 -> {
                    addCmd(TurnCharacterCmd(DirectionUtils.randomDirection()))
                    addCmd(AnimationAction(animationNames[9]))
                }
            }
            // Sweat is never queued after the first exercise; after each later one it plays when
            // the draw exceeds 0.4, a 60% chance, so this routine has at most three sweats.
            if (index >= 1 && seededRandom.nextFloat() > 0.4f) {
                addCmd(AnimationAction(animationNames[4]))
            }
            index += 1
        }
        addCmd(AnimationAction(animationNames[17], true))
    }

    private fun buildWorkoutSequence() {
        // This seeded Random supplies the repeat counts and the sweat chance here; the exercise
        // order still comes from shuffled().
        val random = Random(RandomSource.nextSeed())
        var index = 0
        // Each of the seven exercises runs exactly once, in shuffled order.
        for (b in (0..6).shuffled()) {
            when (b) {
                0 -> {
                    addCmd(TurnCharacterCmd(DirectionUtils.randomDirection()))
                    addCmd(AnimationAction(animationNames[15]))
                    // nextInt(3, 7) excludes 7, so the press loop plays 3 to 6 times between its
                    // start and finish clips.
                    val count = random.nextInt(3, 7)
                    var i = 0
                    while (i < count) {
                        addCmd(AnimationAction("fitness/press_anmation", true))
                        i += 1
                    }
                    addCmd(AnimationAction(animationNames[10], true))
                }

                1 -> {
                    addCmd(TurnCharacterCmd(DirectionUtils.randomDirection()))
                    addCmd(AnimationAction(animationNames[16]))
                    // The plank hold plays 2 to 5 times.
                    val count = random.nextInt(2, 6)
                    var i = 0
                    while (i < count) {
                        addCmd(AnimationAction("fitness/workout_plank_idle", true))
                        i += 1
                    }
                    addCmd(AnimationAction(animationNames[11], true))
                }

                2 -> {
                    addCmd(TurnCharacterCmd(DirectionUtils.randomDirection()))
                    addCmd(AnimationAction(animationNames[12]))
                }

                3 -> {
                    // count is 1 or 2. The callbacks turn inertia on before both wheel runs and
                    // off after them; each direction gets the same count.
                    val count = random.nextInt(1, 3)
                    addCallback {
                        inertia = InertiaMode.INERTIA
                    }
                    addCmd(TurnCharacterCmd(2))
                    addCmd(WheelTrack(count))
                    addCmd(TurnCharacterCmd(1))
                    addCmd(WheelTrack(count))
                    addCallback {
                        inertia = InertiaMode.NO_INERTIA
                    }
                }

                4 -> {
                    addCmd(TurnCharacterCmd(DirectionUtils.randomDirection()))
                    addCmd(AnimationAction(animationNames[13]))
                }

                5 -> {
                    // MoonwalkRightTrack must come first because its start stores offset, which
                    // MoonwalkLeftTrack's update reads.
                    addCmd(TurnCharacterCmd(1))
                    addCmd(MoonwalkRightTrack())
                    addCmd(MoonwalkLeftTrack())
                }

                6 -> {
                    addCmd(TurnCharacterCmd(DirectionUtils.randomDirection()))
                    addCmd(AnimationAction(animationNames[5]))
                }
            }
            // Same 60% sweat chance after every exercise but the first, so this routine has at
            // most six sweats.
            if (index >= 1 && random.nextFloat() > 0.4f) {
                addCmd(AnimationAction(animationNames[4]))
            }
            index += 1
        }
        addCmd(AnimationAction(animationNames[17], true))
    }

    private fun playLotosSequence() {
        val random = Random(RandomSource.nextSeed())

        // take(2) keeps both shuffled entries, so both lotus routines run, in random order.
        for (a in (0..1).shuffled().take(2)) {
            var i = a
            when (i) {
                0 -> {
                    addCmd(AnimationAction(animationNames[18]))
                    // i is reused as the repeat count: nextInt(4, 6) gives 4 or 5 idle loops.
                    i = random.nextInt(4, 6)
                    var step = 0
                    while (step < i) {
                        addCmd(AnimationAction(animationNames[19], true))
                        step += 1
                    }
                    addCmd(AnimationAction(animationNames[20], true))
                }

                1 -> {
                    addCmd(AnimationAction(animationNames[21]))
                    i = random.nextInt(4, 6)
                    var step = 0
                    while (step < i) {
                        addCmd(AnimationAction(animationNames[22], true))
                        step += 1
                    }
                    // nextInt(10) < 8 picks the levitation idle in 8 of 10 cases; otherwise one
                    // more plain face idle plays.
                    if (random.nextInt(10) < 8) {
                        addCmd(AnimationAction(animationNames[23], true))
                    } else {
                        addCmd(AnimationAction(animationNames[22], true))
                    }
                    addCmd(AnimationAction(animationNames[3], true))
                }
            }
        }
    }

    /**
     * Every name in animationNames, including clips that no routine here plays, maps to
     * rotation/0.
     */
    protected override fun rotationAnimFor(v: String, walk: Boolean): String? {
        return if (animationNames.contains(v)) {
            "rotation/0"
        } else {
            super.rotationAnimFor(v, walk)
        }
    }

    /**
     * The listed clips return the reciprocal of speedScale, for example 0.5 when speedScale is 2;
     * all other names fall back to the base.
     */
    override fun getTimeScale(i: Int, v: String): Float {
        when (v) {
            "fitness/moon_walk", "fitness/workout_plank_start", "fitness/workout_plank_finish", "fitness/press_finish", "fitness/headstand", "fitness/wheel", "fitness/workout_1", "fitness/workout_2", "fitness/workout_3", "fitness/workout_4", "fitness/press_start", "fitness/press_anmation", "fitness/slopes", "fitness/sit_up1" -> return this.inverseSpeedScale
        }
        return super.getTimeScale(i, v)
    }

    /**
     * Plays the wheel on track 0: the start clip, |steps| idle loops, then the finish. For
     * example, steps 2 gives start, idle, idle, finish, and -2 behaves the same.
     */
    inner class WheelTrack(private val steps: Int) : SceneAction() {
        private val label: String
        override fun getName(): String {

            return label
        }

        override fun update(time: Float) {
            // Passes track 0 to advance, which finishes this command once its clips have played.
            advance(0, time)
        }

        override fun start() {
            // Before the clips start, inertia is turned on and velocity components 0 and 2 are set
            // to zero.
            inertia = InertiaMode.INERTIA
            val velocity = velocity
            val zero = Vec2(0.0f)
            velocity.getValues()[0] = zero.getData()[0]
            velocity.getValues()[2] = zero.getData()[1]
            playAnimationDefault(0, animationNames[1], false)
            var step = 1
            // The loop covers step = 1 to f inclusive; f = 0 skips it.
            val f = Math.abs(steps)
            if (step <= f) {
                while (true) {
                    playAnimationDefault(0, animationNames[0], false, true)
                    if (step == f) {
                        break
                    }
                    step += 1
                }
            }
            playAnimationDefault(0, animationNames[2], false, true)
        }

        init {
            label = "wheel($steps)"
        }
    }

    /**
     * Moves the actor from offset x minus 70 back to offset x, reusing the offset that
     * MoonwalkRightTrack stored.
     */
    inner class MoonwalkLeftTrack : SceneAction() {
        override fun getName(): String {

            return animName
        }

        override fun update(time: Float) {
            val length = offset.sub(Vec2(70.0f, 0.0f))
            val trackTime = trackMoonwalk.getTrackTime()
            // Progress is played time over total time, clamped to [0, 1]. With 0.5 s played and
            // 1.5 s left it is 0.25, which puts x at offset x minus 52.5.
            val v = Math.max(trackTime / (trackMoonwalk.getTrackRemainingTime() + trackTime), 0.0f)
            val scale = Math.min(v, 1.0f)
            actor.setWorldX(length.getData()[0] + (offset.getData()[0] - length.getData()[0]) * scale)
        }

        override fun start() {
            // trackMoonwalk is lateinit and update reads it, so start must run before the
            // first update.
            trackMoonwalk = checkNotNull(playAnimationDefault(0, animationNames[14], false, true))
            val rotationTrack = playAnimationDefault(0, "rotation/0", false, true)
            // When the rotation clip queued after the moonwalk completes, direction becomes 1 and
            // the command finishes.
            rotationTrack?.runOnComplete { finishMoonwalkLeft() }
        }

        private fun finishMoonwalkLeft() {
            direction = 1
            finish()
        }

        private val animName: String = "moonwalkL"
    }

    /**
     * Slides the actor from its starting x to 70 less while moon_walk plays, then sets direction 2
     * once rotation/0 completes.
     */
    inner class MoonwalkRightTrack : SceneAction() {
        override fun getName(): String {

            return animName
        }

        override fun update(time: Float) {
            val length = offset.sub(Vec2(70.0f, 0.0f))
            val trackTime = trackMoonwalk.getTrackTime()
            val v = Math.max(trackTime / (trackMoonwalk.getTrackRemainingTime() + trackTime), 0.0f)
            val scale = Math.min(v, 1.0f)
            // At progress 0.25 x is offset x minus 17.5; at progress 1 it is offset x minus 70.
            actor.setWorldX(offset.getData()[0] + (length.getData()[0] - offset.getData()[0]) * scale)
        }

        override fun start() {
            // Capturing the world position here fixes the end points for both this moonwalk and
            // the MoonwalkLeftTrack that follows it.
            offset = worldPos
            trackMoonwalk = checkNotNull(playAnimationDefault(0, animationNames[14], false))
            val track = playAnimationDefault(0, "rotation/0", false, true)
            track?.runOnComplete { finishMoonwalkRight() }
            // Velocity components 0 and 2 are zeroed, as in WheelTrack, so that update alone sets
            // the x position.
            val velocity = velocity
            val zero = Vec2(0.0f)
            velocity.getValues()[0] = zero.getData()[0]
            velocity.getValues()[2] = zero.getData()[1]
        }

        private fun finishMoonwalkRight() {
            direction = 2
            finish()
        }

        private val animName: String = "moonwalkR"
    }

    companion object
}
