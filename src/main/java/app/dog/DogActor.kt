/*
 * Drives the dog on stage. It sets up the dog skeleton and speed, and it lays head and tail
 * overlays on tracks 2 and 1 whenever a base animation starts on track 0. It also chains its
 * scripts into an endless life: startSitRoutine runs a random delay, the delay's end starts a
 * random idle routine, and the end of any script run with onScriptStop starts the delay again. A
 * cancelled script breaks the chain. The overlays read the shared sitting, headStickLevel and
 * headEnabled state. They act on animatingScript's tracks or, failing that, on the current
 * script's, which must then be a DogFetchBehavior.
 */
package app.dog

import animal.AnimalActor
import app.character.ScriptBase
import kotlin.random.Random
import landscape.CatView
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scripting.DelayScript
import scripting.Script
import time.Clock
import debug.LogFlags

class DogActor(
    private val view: CatView,
    body: DisplayObject,
) : AnimalActor(view, body) {
    var timeMs: Long = 0
    /**
     * While set, the tail overlay is always the happy one and heads come from the seated set. The
     * setter gets another JVM name so it does not clash with the explicit setSitting below.
     */
    @set:JvmName("assignSitting")
    var sitting: Boolean = false
    /**
     * Above .5 the head overlay becomes the looping stick hold. Getter and setter are renamed on
     * the JVM so they do not clash with getHeadStickLevel and setHeadStickLevel.
     */
    @get:JvmName("headStickLevelValue")
    @set:JvmName("assignHeadStickLevel")
    var headStickLevel: Float = 0f
        set(value) {
            field = value
            // Each write also updates the Stick-stick slot's colour transform, with the level as
            // its fourth value, the first three at 1 and the last four at 0.
            spineObject.setSlotColorTransform(
                "Stick-stick",
                floatArrayOf(
                    1f, 1f, 1f, value,
                    0f, 0f, 0f, 0f,
                ),
            )
        }
    /**
     * Gates the head overlays that playHeadWalk and playHeadStick start; it is changed only
     * through enableHeadTracks or setHeadAllowed.
     */
    private var headEnabled: Boolean = true

    /**
     * Builds its own Spine body from the view's context and the stage's spine loader.
     */
    constructor(view: CatView) : this(view, SpineObject(view.context, view.stage.spineLoader))

    /**
     * Fixed set-up: skeleton, atlas and file names, the starting base animation, draw layer,
     * scale, approach radius and speed limit.
     */
    init {
        baseAnim = "walk/default"
        name = "dog"
        atlasName = "dog"
        skeletonName = "dog"
        skeletonFiles = arrayOf("dog.skel")
        layer = 2
        scale = .09374999f
        approachRadius = 130f
        setSpeedLimit(420f)
    }

    /**
     * Seeded from the clock on first use; it drives the sit delay and the idle routine pick, while
     * the overlay picks use the default Random.
     */
    private val random: Random by lazy {
        Random(Clock.currentTimeMs())
    }

    /** The dog's script that last started an animation afresh; its tracks are the ones to lay overlays on. */
    internal var animatingScript: DogFetchBehavior? = null

    /**
     * Falls back to the running script when animatingScript is null; the cast throws if that
     * script is null or not a DogFetchBehavior.
     */
    private val scriptBase: DogFetchBehavior
        get() = animatingScript ?: script as DogFetchBehavior

    /**
     * Acts only when a base animation starts at frame 0 and not forward, and only if it is not the
     * base's current track-0 entry or track 2 is idle. It then picks a tail and a head and chooses
     * by the track-0 animation: walk loops go to playHeadStick, runs go to playHeadWalk,
     * transitions keep only the stick head, idle animations get the tail loop and lose the head,
     * the first jump gets its head jump, and turns fade both overlays.
     */
    override fun onAnimationStart(lastFrameTime: Int, forward: Boolean, notify: Boolean, speed: Float, trackEntry: SpineTrackEntry?) {
        val base = scriptBase
        if (lastFrameTime == 0 && (trackEntry != base.trackEntries[0] || !base.isTrackActive(2)) && !forward) {
            // Listeners left on the old overlay entries, such as the replay listener playHeadStick
            // sets, are dropped before new overlays are chosen.
            base.trackEntries[2]?.removeListener()
            base.trackEntries[1]?.removeListener()
            // Seated, the tail is always happy at normal speed. Otherwise one of three tails is
            // picked, with the happy one slowed to a time scale in [.4, .6); for example,
            // nextFloat .5 gives .5 × .2 + .4 = .5.
            val tail = if (sitting) {
                Pair("idle/tracks/tail_happy", 1f)
            } else {
                listOf(
                    Pair("idle/tracks/tail_1", 1f),
                    Pair("idle/tracks/tail_2", 1f),
                    Pair("idle/tracks/tail_happy", Random.nextFloat() * .2f + .4f),
                ).random()
            }
            // The second value is passed as playAnimation's third argument and is true only for
            // the stick head.
            val head = if (headStickLevel > .5) {
                Pair("idle/tracks/head_stick", true)
            } else if (sitting) {
                listOf(
                    "idle/tracks/head_2" to false,
                    "idle/tracks/head_barks" to false,
                    "idle/tracks/head_breath" to false,
                ).random()
            } else {
                listOf(
                    base.animationGroup + "/tracks/default_head" to false,
                    "idle/tracks/head_barks" to false,
                ).random()
            }
            val currentAnim = base.currentAnimations[0]

            // Branches are tried in order, so run/run_walk takes the first and run/walk_run the
            // second, and the transition set below only ever acts for the start and end
            // animations.
            if (setOf(
                    "run/run_walk",
                    "walk/default",
                    "walk/stay",
                ).contains(currentAnim)
            ) {
                playHeadStick(speed)
            } else if (setOf("run/walk_run", "run/default").contains(currentAnim)) {
                playHeadWalk(speed)
            } else if (setOf("walk/start", "walk/end", "run/start", "run/end", "run/walk_run", "run/run_walk").contains(
                    currentAnim
                )
            ) {
                // Transitions leave the running head alone unless the dog holds the stick.
                if (headStickLevel > .5) {
                    base.playAnimation(2, head.first, head.second, false, notify, 0f, speed)
                }
            } else if (currentAnim.startsWith("idle/") &&
                !currentAnim.startsWith("idle/new")
            ) {
                // Fade lengths fall back to fixed values (.3 here) when speed is NaN or infinite,
                // as it is when playHeadStick calls itself.
                base.playAnimation(1, tail.first, true, false, notify, 0f, speed)
                base.fadeOutTrack(2, if (speed.isInfinite() || speed.isNaN()) .3f else speed)
                base.trackEntries[1]?.setTimeScale(tail.second)
            } else if (currentAnim == idleAnimations[0]) {
                base.fadeOutTrack(1, if (speed.isInfinite() || speed.isNaN()) .2f else speed)
                base.playAnimation(2, idleAnimations[1], false, false)
            } else if (base.currentAnimations[0].startsWith("walk/turn")) {
                base.fadeOutTrack(1, if (speed.isInfinite() || speed.isNaN()) .35f else speed)
                base.fadeOutTrack(2, if (speed.isInfinite() || speed.isNaN()) .35f else speed)
            } else if (base.currentAnimations[0] == "run/turn") {
                base.fadeOutTrack(1)
                base.fadeOutTrack(2)
            } else {
                base.fadeOutTrack(2)
            }
        }
    }

    /**
     * Works for runs. It measures the head's length as its duration divided by the script's time
     * scale times the head's track-2 speed, and replays the head only when elapsedTime exceeds
     * that and heads are enabled; otherwise it fades the head. For example, duration 2 at time
     * scale 1 and speed 2 gives 1. The tail fades over .1 either way.
     */
    private fun playHeadWalk(speed: Float) {
        val base = scriptBase
        val head = if (headStickLevel > .5) {
            Pair("idle/tracks/head_stick", true)
        } else if (sitting) {
            headTracks.random() to false
        } else {
            listOf(
                base.animationGroup + "/tracks/default_head" to false,
                "idle/tracks/head_barks" to false,
            ).random()
        }
        val time = base.elapsedTime
        val duration = spineObject.state.getAnimationDuration(head.first) / (base.timeScale * base.animationSpeed(2, head.first))

        if ((time > duration) and headEnabled) {
            base.playAnimation(2, head.first, head.second, false, false, 0f, speed)
        } else {
            base.fadeOutTrack(2, if (speed.isInfinite() || speed.isNaN()) .1f else speed)
        }

        base.fadeOutTrack(1, .1f)
    }

    /**
     * Works for walk loops with the same length test, but using >=. A started head gets a listener
     * that calls this again on COMPLETE, so heads chain until a call fails the test or heads are
     * disabled. A failed test plays nothing and leaves the current head as it is.
     */
    private fun playHeadStick(speed: Float = Float.NaN) {
        val base = scriptBase
        val head = when {
            headStickLevel > .5 -> Pair("idle/tracks/head_stick", true)
            sitting -> headTracks.random() to false
            else -> walkTracks.random() to false
        }
        val time = base.elapsedTime
        val duration = spineObject.state.getAnimationDuration(head.first) / (base.timeScale * base.animationSpeed(2, head.first))

        if ((time >= duration) and headEnabled) {
            base.playAnimation(2, head.first, head.second, false, false, 0f, speed)?.setListener { _, code, _, _ ->
                if (code == SpineAnimationState.COMPLETE) {
                    playHeadStick()
                }
            }
        }

        base.fadeOutTrack(1, .1f)
    }


    /**
     * Starts the life loop with the random sit delay rather than an idle routine.
     */
    fun start() {
        startSitRoutine()
    }

    fun isSitting(): Boolean = sitting

    fun setSitting(value: Boolean) {
        sitting = value
    }

    fun getHeadStickLevel(): Float = headStickLevel

    fun setHeadStickLevel(value: Float) {
        headStickLevel = value
    }

    /** Whether the head tracks may play; the same as enableHeadTracks. */
    fun setHeadAllowed(allowed: Boolean) = enableHeadTracks(allowed)

    fun isHeadAllowed(): Boolean = headEnabled

    /** The host's "dog" script: one pass of the idle life now, unless the dog's behaviour may not be cut into. */
    fun startAction() {
        // Other script types make the ?. chain null, and null != false, so they are cut into as
        // well; only a non-interruptible DogFetchBehavior blocks.
        if ((script as? DogFetchBehavior)?.isInterruptible != false) playIdle()
    }

    /** The host's "test_dog" script: every idle routine in a row, then the idle life again. */
    fun startTest() = runScriptWithListener(DogIdleScript(this, DogIdleScript.ALL))

    /** Runs the callback with the dog once its body is ready (the next frame). */
    fun onReady(callback: (DogActor) -> Unit) = runWhenReady { callback(this) }

    /**
     * Puts the dog into a state: STATE_PLAY runs it in from the edge to wait for grandpa's game,
     * STATE_SEATED runs a seated idle, STATE_ROUTINE one pass of the idle life and any other state
     * the idle life from its start (a delay first).
     */
    fun setState(state: Int) {
        when (state) {
            STATE_PLAY -> {
                // Called into a game, the dog has left any game it sat in before: the end of its
                // old script must not end the game that calls it.
                sitting = false
                // Runs in with no wait, and the end of the run restarts the sit delay through
                // onScriptStop.
                runScriptWithListener(RunInBehavior(this, 0L))
            }
            STATE_SEATED -> playIdleSeated()
            STATE_ROUTINE -> playIdle()
            else -> startSitRoutine()
        }
    }

    /**
     * Waits for the body, runs the idle script with this index, and restarts the sit delay when it
     * ends uncancelled; playIdle passes -1.
     */
    fun playIdleIndex(index: Int) {
        runWhenReady {
            val t = DogIdleScript(this, index)
            t.onEnd.add(onScriptStop)
            runScript(t)
        }
    }

    /**
     * Like playIdleIndex, but with the seated idle script.
     */
    fun playIdleSeated() {
        runWhenReady {
            val t = SeatedIdleScript(this)
            t.onEnd.add(onScriptStop)
            runScript(t)
        }
    }

    fun playIdle() {
        playIdleIndex(-1)
    }

    /**
     * Once disposed, nothing new is started. The delay runs on the view's ticker and lasts 1000 to
     * 4999 (nextLong's upper bound is exclusive), or a fixed 1000 under LogFlags.debug.
     */
    private fun startSitRoutine() {
        if (isDisposed) {
            return
        }

        val s = DelayScript(if (!LogFlags.debug) random.nextLong(1000L, 5000L) else 1000L)
        s.setTicker(view.context.ticker)
        s.onEnd.add(onScriptEnd)

        runScript(s)
    }

    /**
     * The idle index is drawn from 0 to 4 by nextInt(5), and the body must be ready first.
     */
    private fun startIdleRoutine() {
        if (isDisposed) {
            return
        }

        runWhenReady { _ ->
            val s = DogIdleScript(this, random.nextInt(5))
            s.onEnd.add(onScriptStop)
            runScript(s)
        }
    }

    /**
     * Ties a script into the life loop so its uncancelled end restarts the sit delay.
     */
    fun runScriptWithListener(s: Script) {
        s.onEnd.add(onScriptStop)
        runScript(s)
    }

    fun enableHeadTracks(enabled: Boolean) {
        headEnabled = enabled
    }

    /**
     * A delay that ends uncancelled leads to an idle routine; a cancelled one stops the loop here.
     */
    private val onScriptEnd = object : EventListener<Script.Event> {
        override fun onEvent(value: Script.Event) {
            if (value.script.isCancelled) {
                return
            }

            startIdleRoutine()
        }
    }

    /**
     * The end of an idle or other routine leads back to the delay, which closes the loop delay →
     * idle → delay.
     */
    private val onScriptStop = object : EventListener<Script.Event> {
        override fun onEvent(value: Script.Event) {
            if (value.script.isCancelled) {
                return
            }
            startSitRoutine()
        }
    }

    companion object {
        /**
         * STATE_IDLE has no branch in setState, so it takes the else branch and restarts the sit
         * delay.
         */
        const val STATE_IDLE = 0
        const val STATE_ROUTINE = 1
        const val STATE_SEATED = 2
        const val STATE_PLAY = 3

        /** States of the head (DogScript.headState). */
        const val HEAD_FREE = 0
        const val HEAD_PLAYING = 1
        const val HEAD_STICK = 2
        const val HEAD_OFF = 4

        /** The dog's own animations, by the index its scripts use. */
        fun getAnimations(): Array<String> = idleAnimations

        /**
         * Order matters, because onAnimationStart treats entries 0 and 1 as the jump and its head
         * companion.
         */
        val idleAnimations = arrayOf(
            "jump/default", "jump/default_head_jump",
            "idle/tracks/head_stick_up",
            "idle/sniffing", "idle/scratching_behind_the_ear",
            "idle/barks", "idle/shakes_off", "idle/seat_start",
            "idle/lie_down", "idle/digs_active", "idle/digs",
            "idle/howls", "idle/be_friends", "idle/getting_up", "idle/eat_sausage",
            "idle/seat_default", "idle/new/petting_grandpa",
            "idle/new/petting_grandma",
            "idle/lie_default"
        )
        /**
         * Head overlays that playHeadStick picks at random when the dog neither sits nor holds the
         * stick.
         */
        private val walkTracks = arrayOf(
            "walk/tracks/11_track", "walk/tracks/12_track",
            "walk/tracks/21_track", "walk/tracks/22_track",
            "walk/tracks/31_track", "walk/tracks/32_track",
            "walk/tracks/41_track",
            "walk/tracks/42_track",
            "walk/tracks/51_track",
            "walk/tracks/61_track",
            "walk/tracks/62_track",
            "walk/tracks/71_track", "walk/tracks/72_track",
            "walk/tracks/81_track",
            "walk/tracks/82_track",
            "walk/tracks/83_track",
            "walk/tracks/91_track",
            "walk/tracks/92_track",
            "walk/tracks/93_track",
        )
        /**
         * Seated heads for playHeadWalk and playHeadStick; onAnimationStart writes out the same
         * three names on its own.
         */
        private val headTracks = arrayOf(
            "idle/tracks/head_2", "idle/tracks/head_barks", "idle/tracks/head_breath",
        )
    }
}
