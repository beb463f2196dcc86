package app.dog

import util.DirectionUtils
import action.AnimationAction
import action.ResetAction
import action.SceneAction
import level.LevelInfo.LevelType
import probability.WeightedChoice
import scripting.Script
import stage.Actor

/**
 * One pass of the dog's idle life in the yard by the bench. What the bench offers comes first: while
 * music plays the dog listens, while an owner sits there it may visit them. Otherwise the index
 * picks the routine: IDLE the idle routine (a walk-start cue with peeing or shaking off, or the seat
 * routine), SEAT the seat routine, WALK a walk off to a point and home again, DIG digging and SIT
 * sitting and howling, each for a while. Any other index picks one by weight; ALL plays every
 * routine in a row. The pass ends when its routine has.
 */
class DogIdleScript(actor: Actor, private val index: Int) : DogFetchBehavior(actor) {
    private var childStartS = 0f
    private var childLimitS = 0f

    override fun doStart() {
        super.doStart()
        changeLevel(LevelType.BENCH)
        // ALL skips the bench's offer so that every routine plays; otherwise the current action
        // counts only while it is available.
        val visit = if (index == ALL) null else currentAction()?.takeIf { it.isAvailable() }
        when {
            // A visit takes the place of any routine, and the pass ends with it.
            visit != null -> runChild(visit.createBehavior())
            index == ALL -> for (routine in 0 until ROUTINES) queueRoutine(routine)
            // Indices 0 to 4 pick their routine directly; any other index, save ALL, goes by
            // weight.
            index in 0 until ROUTINES -> queueRoutine(index)
            else -> queueRoutine(pickRoutine())
        }
        // Queued after the routines, so the dog resets only once they are done.
        enqueue(ResetAction())
    }

    private fun pickRoutine(): Int {
        var picked = IDLE
        // The weights sum to 1: 35% idle, 25% seat, 20% walk, 10% each for dig and sit. If no
        // block runs, picked keeps IDLE.
        WeightedChoice.run(
            .35f to { picked = IDLE },
            .25f to { picked = SEAT },
            .2f to { picked = WALK },
            .1f to { picked = DIG },
            .1f to { picked = SIT },
        )
        return picked
    }

    private fun queueRoutine(routine: Int) {
        when (routine) {
            IDLE -> runChild(IdleRoutineBehavior(actor))
            SEAT -> runChild(SeatRoutineBehavior(actor))
            WALK -> walkOff()
            // Digs for 4 to 8 seconds.
            DIG -> forAWhile(DigBehavior(actor), random.nextDouble(4.0, 8.0).toFloat())
            SIT -> {
                forAWhile(SitBehavior(actor), random.nextDouble(3.0, 6.0).toFloat())
                // Queued after the sit, so getting up plays once the timed child has ended.
                enqueue(AnimationAction("idle/getting_up"))
            }
        }
    }

    /** Walks to a point picked across the screen (far ones in steps), then back to where the walk started. */
    private fun walkOff() {
        // Home is read when the walk's turn comes, not when it is queued, since earlier routines
        // in an ALL pass move the dog.
        var homeX = 0f
        var homeZ = 0f
        addCmd(LaterChild {
            homeX = actor.worldX
            homeZ = actor.worldZ
            val width = landscapeView.getStage().width
            // Keeps WALK_MARGIN from each edge: on a stage 1000 wide, x falls in [100, 900). The
            // stage must be wider than 200.
            val awayX = random.nextDouble(WALK_MARGIN.toDouble(), (width - WALK_MARGIN).toDouble()).toFloat()
            // Only x is given for the way out; the way back restores the starting depth.
            walkToPoint(awayX, Float.NaN)
        })
        addCmd(LaterChild { walkToPoint(homeX, homeZ) })
    }

    /** A walk to the point that starts off facing it (a walk in steps goes the way it faces). */
    private fun walkToPoint(x: Float, z: Float): Script = WalkToPointBehavior(actor, x, z).also {
        // Set before the walk starts so that a walk in steps heads towards x. An x equal to the
        // dog's own x faces right.
        it.direction = if (x >= actor.worldX) DirectionUtils.RIGHT else DirectionUtils.LEFT
    }

    /** Runs a routine that goes on by itself, and ends it once the given seconds have passed. */
    private fun forAWhile(child: Script, seconds: Float) {
        // The clock starts when the child's turn comes, so waiting behind earlier routines does
        // not use up its time.
        addCallback {
            childStartS = elapsedTime
            childLimitS = seconds
        }
        runChild(child)
    }

    override fun onUpdate(deltaTime: Long) {
        // With no running child there is nothing to time.
        val child = currentEvent ?: return
        // Not while the dog sits in grandpa's game, which the routine's end would end.
        if (childLimitS > 0f && !getDogActor().isSitting() && elapsedTime - childStartS >= childLimitS) {
            // Cleared first so the limit cancels only once; the next forAWhile sets it again.
            childLimitS = 0f
            child.cancel()
        }
    }

    /** Runs, as a command, a child script made when the command's turn comes. */
    private inner class LaterChild(private val make: () -> Script) : SceneAction() {
        private var child: Script? = null

        override fun getName(): String = "child(${child?.describe() ?: "later"})"

        override fun start() {
            val script = make()
            child = script
            // Made current so that onUpdate can time and cancel it.
            currentEvent = script
            script.start()
            // A script that ends within start finishes the command at once.
            if (!script.isRunning) finish()
        }

        override fun update(dt: Float) {
            val script = child ?: return finish()
            // Scripts tick in milliseconds and dt is in seconds: 0.016 s gives 16.
            script.tick((dt * 1000f).toLong())
            if (!script.isRunning) finish()
        }

        override fun onFinish() {
            // Cleared only if no later child has replaced it.
            if (currentEvent === child) currentEvent = null
        }
    }

    companion object {
        const val IDLE = 0
        const val SEAT = 1
        const val WALK = 2
        const val DIG = 3
        const val SIT = 4
        const val ROUTINES = 5

        /** Plays every routine in a row (the host's test of the dog). */
        const val ALL = 100

        private const val WALK_MARGIN = 100f
    }
}
