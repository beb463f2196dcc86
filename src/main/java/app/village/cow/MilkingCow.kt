/*
 * Runs one cow actor in the village scene. onStart places the cow according to startType and
 * queues its walk-in. onQueueEmpty refills the command queue with grazing moves or, during
 * milking, with head turns and moos. The "cow_init_milk" and "cow_finish_milk" events from
 * scriptQueue switch milking on and off; they are subscribed at the end of onStart and
 * unsubscribed in onFinish. Changes to the track 0 animation start or stop two timers in steps.
 * updateSteps(2), called from onUpdate and the walk-step states, uses those timers to play
 * randomized layered animations on tracks 1 and 2.
 */
package app.village.cow

import animal.AnimalScript
import app.actor.KmActor
import events.EventBus.EventListener
import events.EventBus.EventMessage
import time.Clock
import debug.LogFlags
import action.CompleteAction
import app.scene.action.FlagAction
import action.MoveAction
import app.scene.action.NextAction
import action.PauseAction
import action.ResetAction
import action.SceneAction
import action.WaitCmd
import geom.Vec2
import random.WeightedRandom
import grandma.scene.ScriptGrandmaMilkCow
import kotlin.random.Random
import rs.core.log
import rs.lib.mp.spine.SpineTrackEntry

class MilkingCow(
    actor: KmActor,
    private val startType: Int
) : CowScript(actor), EventListener {
    /**
     * steps[i] times track i + 1, and a startTime of 0 marks a stopped timer; threshold is extra
     * seconds to wait beyond the track's current animation length.
     */
    private var steps: Array<StepTimer> = arrayOf(StepTimer(0f, 0L), StepTimer(0f, 0L))
    /**
     * Only "far_graze" is tested. It changes placement and visibility in onStart and makes
     * onQueueEmpty queue nothing, so it has to be set before onStart runs.
     */
    var behavior: String? = null
    /**
     * Set only by the callback queued behind the approach commands, and cleared on each
     * "cow_init_milk".
     */
    private var milkReady: Boolean = false
    private var milking: Boolean = false
    /**
     * Each moo during milking raises the chance of the big moo by 0.2, up to 0.8.
     */
    private var mooCount: Int = 0
    val isMilkReady: Boolean
        get() = this.milkReady

    init {
        // The cow's paths use the village cells plus cell 25, the milk cell that onEvent tests
        // for.
        pathSet = village.path().subPath(village.cellIndices() + 25)
    }

    override fun onEvent(value: Any) {
        val event = value as EventMessage
        if (isVerbose || actorView.isDebug()) log("===" + actor.name + ".onEvent(" + event.name() + ")")
        val name = event.name()
        if (name == "cow_init_milk") {
            // Bit 1 of the flags means place the cow at the milking spot at once instead of
            // walking it there.
            val flags = event.flags().toUInt()
            val milkData = event.sender() as ScriptGrandmaMilkCow
            milking = true
            milkReady = false
            mooCount = 0
            // Drops any grazing or walking commands so the milk sequence is the only queued work.
            clearCommands()
            if ((flags and 1u) != 0u) {
                // The spot is the milk cell's position plus milkOffset. milkReady stays false in
                // this branch, so onQueueEmpty adds no moos here.
                actor.setWorldPositionXZ(village.path().cell(milkData.cellIndex()).position().add(milkData.milkOffset()))
                clearAllTracks()
                direction = 2
                addCmd(FlagAction(true))
                setCurrentState(CompleteAction())
            } else {
                // For cell 25 the target is 80 to the right of milkOffset, otherwise 80 to the
                // left; an offset of (10, 5) at cell 25 gives (90, 5).
                val offsetX = if (milkData.cellIndex() == 25) 80.0F else -80.0F
                val target = Vec2(milkData.milkOffset().coords()[0] + offsetX, milkData.milkOffset().coords()[1])
                if (milkData.cellIndex() == 25) {
                    // The cell 25 approach first jumps the cow to 190 left of and 100 below cell
                    // 11, then walks it to the target.
                    actor.setWorldPositionXZ(pathSet.cell(11).position().add(Vec2(-190f, -100f)))
                    direction = 2
                    addCmd(MoveAction(milkData.cellIndex(), target))
                    addCmd(NextAction())
                    setCurrentState(CompleteAction())
                } else {
                    // For other cells there is no jump; the cow approaches from where it stands.
                    addCmd(PauseAction(milkData.cellIndex(), target, true))
                    addCmd(NextAction())
                }
                // milkReady becomes true only after the queued approach commands have run, so
                // onQueueEmpty does not moo before the cow arrives.
                addCallback {
                    milkReady = true
                }
            }
        } else if (name == "cow_finish_milk") {
            // milkReady is not cleared here; it has no effect until the next "cow_init_milk"
            // resets it.
            milking = false
            clearCommands()
            addCmd(CowScript.MooAction("idle/moo_2_big"))
            addPlayAnimationDefault("walk/default_head")
            addCmd(MoveAction(31, MoveAction.MoveMode.MOVE))
            setCurrentState(CompleteAction())
        }
    }

    override fun playAnimation(trackIndex: Int, name: String, loop: Boolean, queue: Boolean, forceReset: Boolean, mixTime: Float, startTime: Float, suppressMix: Boolean): SpineTrackEntry? {
        // The track 0 entry is kept so that changes to the base animation can be detected after
        // the super call.
        val oldEntry = tracks[0]

        val entry = super.playAnimation(trackIndex, name, loop, queue, forceReset, mixTime, startTime, suppressMix)

        if (trackIndex == 0 && oldEntry != tracks[0]) {
            // The step timers run only under the walk/default, walk/stay or walk-step base
            // animations; any other base animation stops both layered tracks.
            if (setOf("walk/default", "walk/stay", animNames[0], animNames[1]).contains(getTrackNames()[0])) {
                updateSteps(0)
            } else {
                updateSteps(1)
            }
        }

        return entry
    }

    override fun onFinish() {
        // Unsubscribing first means no milk event can queue commands on a finished cow; the
        // layered tracks are stopped afterwards.
        scriptQueue.unsubscribe(this)
        super.onFinish()
        updateSteps(1)
    }

    override fun onStart() {
        // The cow stays hidden from the start. The only place it is shown is the "far_graze"
        // branch at the end of onStart.
        actor.visible = false
        speedLimit = actorView.maxSpeed()
        startScript()

        if (startType == 0) {
            if (behavior == "far_graze") {
                // far_graze starts at x 700, level with the first village cell, and then runs five
                // step pairs, each followed by a 5000 wait.
                actor.worldZ = pathSet.cell(village.cellIndices().first()).position().coords()[1]
                actor.worldX = 700f

                direction = 1
                addCmd(SlowWalkState())

                for (i2 in 0 until 5) {
                    addCmd(WalkStep1State())
                    addCmd(WaitCmd(5000))
                    addCmd(WalkStep2State())
                    addCmd(WaitCmd(5000))
                }
            } else {
                direction = 1
                actor.worldZ = pathSet.cell(village.cellIndices().first()).position().coords()[1]
                // Facing direction 1 from off the viewport; if the first cell is already at or
                // past the cow's x, the target stays 39.
                actor.worldX = actorView.getCenterXOffViewport(2)

                // Last cell that lies before the actor's position
                var targetIndex = 39
                for (idx in village.cellIndices()) {
                    if (pathSet.cell(idx).position().coords()[0] >= actor.worldX) {
                        break
                    }
                    targetIndex = idx
                }
                addCmd(MoveAction(targetIndex, MoveAction.MoveMode.MOVE))
                addCmd(SlowWalkState())
            }
        } else if (startType == 1) {
            direction = 2
            actor.worldZ = pathSet.cell(village.cellIndices().first()).position().coords()[1]
            // This is the mirror of startType 0. Cells are scanned in reverse, and the target is
            // the last one visited whose x is still greater than the cow's; it falls back to 31.
            actor.worldX = actorView.getCenterXOffViewport(1)

            var targetIndex = 31
            for (idx in village.cellIndices().reversed()) {
                if (pathSet.cell(idx).position().coords()[0] <= actor.worldX) {
                    break
                }
                targetIndex = idx
            }
            addCmd(MoveAction(targetIndex, MoveAction.MoveMode.MOVE))
            addCmd(SlowWalkState())
        } else if (startType == 2) {
            // The cow starts 150 left of cell 11 and heads for cell 42.
            actor.setWorldPositionXZ(pathSet.cell(11).position())
            actor.worldX -= 150f

            direction = 2
            addCmd(PauseAction(42))
        } else {
            // Only start types 0, 1 and 2 exist; any other value fails at start.
            throw IllegalArgumentException("Unknown start type: " + startType)
        }

        super.onStart()

        // The subscriptions come after super.onStart, so milk events can only reach a cow whose
        // start commands are already queued.
        scriptQueue.subscribe("cow_init_milk", this)
        scriptQueue.subscribe("cow_finish_milk", this)

        if (behavior == "far_graze") {
            actor.visible = true
        }
    }

    override fun onUpdate(millis: Long) {
        super.onUpdate(millis)

        // Converts milliseconds to seconds, so 16 ms becomes 0.016.
        val dtSec = millis * 0.001f
        if (currentCmd is WaitCmd) {
            // While waiting, applyForce gets a zero vector with factor 6, and the layered step
            // animations keep ticking.
            applyForce(Vec2(0.0f), 6.0f, dtSec)
            updateSteps(2)
        }

        // The step timers are also checked during moves and flag actions.
        if (cmdType == MoveAction::class || currentCmd is FlagAction) {
            updateSteps(2)
        }
    }

    override fun onQueueEmpty() {
        // Once its scripted sequence runs out, a far_graze cow gets no further commands.
        if (behavior == "far_graze") return

        if (milking) {
            // Nothing is queued until the cow has arrived and "grandma_milking" is inactive; this
            // hook then adds one command at a time.
            if (milkReady && !scriptQueue.isActive("grandma_milking")) {
                val sharedRandom = Random
                if (sharedRandom.nextFloat() < 0.5f) {
                    addPlayAnimationDefault("walk/default_head")
                } else {
                    // Worked chance: the first moo is big with chance 0.2, the third with 0.6, and
                    // from the fourth on with 0.8.
                    this.mooCount++
                    if (sharedRandom.nextFloat() < Math.min(0.8f, this.mooCount * 0.2f)) {
                        addCmd(CowScript.MooAction("idle/moo_2_big"))
                    } else {
                        addCmd(CowScript.MooAction("idle/moo_1"))
                    }
                }
            }
            return
        }

        // After 180 of elapsed time the cow turns to direction 2 if needed, walks to cell 32 and
        // resets, instead of grazing further.
        if (elapsedTime > 180.0f) {
            if (direction == 1) {
                addCmd(TurnTrack(2))
            }
            addCmd(PauseAction(32))
            addCmd(ResetAction())
            return
        }

        // Weights 2 and 1 make a walk to another cell about twice as likely as a grazing session.
        val weightedRandom = WeightedRandom(
            arrayOf(
                Pair(2.0f, 0),
                Pair(1.0f, 1)
            )
        )
        when (weightedRandom.next()) {
            0 -> {
                // Draws random village cells until one differs from the nearest, so the cow always
                // moves on.
                val nextTarget = pathSet.nearestCell(worldPos, village.cellIndices().toSet())
                var target = nextTarget
                while (target == nextTarget) {
                    target = village.cellIndices().random(Random)
                }
                addCmd(PauseAction(target))
                addCmd(NextAction())
            }
            1 -> {
                // Grazing means seven step pairs with waits drawn between 2000 and 10000, ended by
                // the pasture-stop animation.
                for (i2 in 0 until 7) {
                    addCmd(WalkStep1State())
                    addCmd(WaitCmd(random.nextInt(2000, 10000)))
                    addCmd(WalkStep2State())
                    addCmd(WaitCmd(random.nextInt(2000, 10000)))
                }
                addCmd(PastureStopState())
            }
        }
    }

    /**
     * Walk animation speed follows the global factor from LogFlags.
     */
    override val speedScale: Float
        get() = LogFlags.speedFactor()

    override fun allowedAnimations(): Set<String> {
        // The two walk-step animations are played on track 0 by the step states, so they are added
        // to the inherited set.
        return super.allowedAnimations() + setOf(
            this.animNames[0], this.animNames[1]
        )
    }

    private fun restartStep(track: Int) {
        val timerIndex = track - 1

        // Backdating the start by one second with a zero threshold makes the timer due on the next
        // check, provided the track's animation is shorter than one second; this also restarts a
        // stopped timer.
        this.steps[timerIndex].startTime = Clock.now() - 1000
        this.steps[timerIndex].threshold = 0f
    }

    // 0 starts the idle step timers, 1 stops them, 2 plays the step animations that are due
    private fun updateSteps(mode: Int) {
        when (mode) {
            0 -> {
                if (this.steps[0].startTime == 0L) {
                    this.steps[0].startTime = Clock.now()

                    // Track 1 waits 8 s plus a truncated random part of the 4 s span; track 2
                    // first waits 1 to 3 s.
                    this.steps[0].threshold = stepRange.start +
                        ((stepRange.endInclusive - stepRange.start) * random.nextFloat()).toInt()
                }

                if (this.steps[1].startTime == 0L) {
                    this.steps[1].startTime = Clock.now()
                    this.steps[1].threshold = Random.nextFloat() * 2.0f + 1.0f
                }
            }

            2 -> {
                val now = Clock.now()
                var timerIndex = 0
                val length = this.steps.size
                while (timerIndex < length) {
                    val track = timerIndex + 1
                    val timer = this.steps[timerIndex]
                    val startTime = timer.startTime
                    if (startTime != 0L) {
                        // A timer fires once the elapsed seconds exceed the track's animation
                        // length plus the threshold; a 2 s animation with threshold 9 fires after
                        // 11 s.
                        val playedTime = (now - startTime) * 0.001f
                        val entry = this.tracks[track]
                        val animLength = if (entry == null) 0.0f else entry.animationEnd - entry.animationStart
                        if (!(playedTime - animLength <= timer.threshold)) {
                            when (track) {
                                1 -> {
                                    // Track 1 plays one of four step animations or walk/stay once,
                                    // without looping, then draws a new 8 to 12 threshold.
                                    playAnimation(
                                        track, listOf(
                                            this.animNames[5],
                                            this.animNames[6],
                                            this.animNames[7],
                                            this.animNames[8],
                                            "walk/stay"
                                        ).random(Random),
                                        false, false
                                    )
                                    timer.threshold = stepRange.start +
                                        ((stepRange.endInclusive - stepRange.start) * random.nextFloat()).toInt()
                                }

                                2 -> {
                                    val trackName = this.getTrackNames()[0]
                                    // The track 2 loop starts only over a walk-step or walk/stay
                                    // base. Its threshold becomes 2 to 4 s whether or not the loop
                                    // played.
                                    if (trackName == this.animNames[0] || trackName == this.animNames[1] || trackName == "walk/stay") {
                                        playAnimation(track, this.animNames[2], true, false)
                                    }
                                    timer.threshold = Random.nextFloat() * 2.0f + 2.0f
                                }
                            }
                            // Restarting the clock after firing keeps each track from firing again
                            // before its next threshold passes.
                            timer.startTime = Clock.now()
                        }
                    }
                    timerIndex++
                }
            }

            1 -> {
                var timerIndex = 0
                val length = this.steps.size
                while (timerIndex < length) {
                    val track = timerIndex + 1

                    // Fades tracks 1 and 2 out over 0.2 and zeroes their start times, so mode 0
                    // can start them again later.
                    this.stopAnimation(track, 0.2f)
                    this.steps[timerIndex].startTime = 0L

                    timerIndex++
                }
            }
        }
    }

    inner class PastureStopState : SceneAction() {
        private val stateName = "walkPastureStop"

        override fun getName(): String {
            return this.stateName
        }

        override fun update(elapsed: Float) {
            // The state ends when the track 2 stop animation finishes.
            completeOnTrackEnd(2, elapsed)
        }

        override fun start() {
            playAnimation(2, animNames[4], false)
        }
    }

    inner class WalkStep1State : SceneAction() {
        private val stateName = "walkStep1"

        override fun getName(): String {
            return this.stateName
        }

        override fun update(elapsed: Float) {
            // The step ends with its track 0 animation, and the layered timers keep running while
            // it plays.
            completeOnTrackEnd(0, elapsed)
            updateSteps(2)
        }

        override fun start() {
            playAnimation(0, animNames[0], false)
            // Makes the track 2 layer due at once for the first step of each pair.
            restartStep(2)
        }
    }

    inner class WalkStep2State : SceneAction() {
        private val stateName = "walkStep2"

        override fun getName(): String {
            return this.stateName
        }

        override fun update(elapsed: Float) {
            completeOnTrackEnd(0, elapsed)
            updateSteps(2)
        }

        override fun start() {
            playAnimation(0, animNames[1], false)
        }
    }

    inner class SlowWalkState : SceneAction() {
        private val stateName = "setSlowWalk"

        override fun getName(): String {
            return this.stateName
        }

        override fun start() {
            // Slows walking to 0.6. A walk/default already playing is retimed at once, for example
            // speedScale 1 gives timeScale 0.6. The state then finishes immediately.
            walkSpeed = 0.6f
            if (getTrackNames()[0] == "walk/default") {
                val entry = tracks[0]
                entry?.timeScale = speedScale * walkSpeed
            }
            finish()
        }
    }

    /**
     * One timer per layered track, read and reset by updateSteps and restartStep.
     */
    class StepTimer(
        var threshold: Float,
        var startTime: Long
    )

    companion object {
        /**
         * Bounds in seconds for the track 1 step delay.
         */
        private val stepRange = 8.0f..12.0f
    }
}
