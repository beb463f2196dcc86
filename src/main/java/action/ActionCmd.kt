package action

import animal.AnimalLevelAction
import app.character.ScriptBase
import app.character.SpotSpec
import character.LevelAction
import geom.Vec2
import scripting.Script

/**
 * Takes an animal to the spot of a level action and runs the action's behaviour there. Unless the
 * animal already stands in the spot's stretch, it goes along the paths to the spot's node plus its
 * x, walking, running or strolling as one of the spot's steps says, and stops there; it turns to
 * the spot's direction, then runs the behaviour as a child script. The spot is held from the start;
 * it is let go when the behaviour ends, unless the spot says to stay. The commands are put at the
 * front of the queue. A spot that is not usable any more is skipped.
 */
class ActionCmd(private val levelAction: LevelAction) : SceneAction() {
    override fun getName(): String = "spot(${levelAction.javaClass.simpleName})"

    override fun start() {
        // A spot that cannot be used is skipped before it is taken, so nothing has to be released
        // for it.
        if (!levelAction.isUsable()) {
            finish()
            return
        }
        // The spot is taken before any step runs, so it stays held while the animal walks there;
        // BehaviorCmd releases it when the behaviour ends.
        levelAction.take()
        val spot = levelAction.getSpot()
        val steps = ArrayList<SceneAction>()
        // The animal stops on the spot, so it does not slide on while it turns there.
        if (!levelAction.isAt(script.worldPos)) steps += approach(spot) + StopAction()
        val direction = spot.direction
        // Only directions 1 and 2 turn the animal; any other value keeps the facing it arrives
        // with.
        if (direction == 1 || direction == 2) {
            steps += if (levelAction is AnimalLevelAction) {
                levelAction.createTurn(direction)
            } else {
                CallbackCmd { script.changeDirection(direction) }
            }
        }
        steps += BehaviorCmd(levelAction)
        // The steps are inserted at index 0 in this order, so they run next, ahead of whatever was
        // already queued.
        script.commands.addAll(0, steps)
        finish()
    }

    private fun approach(spot: SpotSpec): List<SceneAction> {
        val route = PauseAction(spot.node, Vec2(spot.x, 0f))
        return when (spot.pickStep().gait) {
            // The gait goes back to walk after arriving, so later moves of the script do not run.
            SpotSpec.RUN -> listOf(RunAnimAction("run"), route, RunAnimAction("walk"))
            SpotSpec.STROLL -> {
                // This is the midpoint between where the animal stands and the spot point: (100,
                // 300) and (300, 500) give (200, 400).
                val halfway = script.worldPos.add(levelAction.getSpotPoint()).mul(0.5f)
                listOf(RunAnimAction("walk"), MoveAction(halfway), StopAction(), WaitCmd(STROLL_PAUSE_MS), route)
            }
            else -> listOf(RunAnimAction("walk"), route)
        }
    }

    /**
     * Runs the behaviour as a child of the script until it ends; an interruptible spot's behaviour
     * is cancelled as soon as the spot's rule fails.
     */
    private class BehaviorCmd(private val levelAction: LevelAction) : SceneAction() {
        private var behavior: Script? = null

        override fun getName(): String = "behavior(${levelAction.javaClass.simpleName})"

        override fun start() {
            val child = levelAction.createBehavior()
            behavior = child
            script.currentEvent = child
            child.start()
            if (!child.isRunning) finish()
        }

        override fun update(dt: Float) {
            val child = behavior ?: return finish()
            if (levelAction.getSpot().interruptible && !levelAction.isAvailable()) {
                child.cancel()
            } else {
                // The child ticks in whole milliseconds: a 0.016 s frame gives 16.
                child.tick((dt * 1000f).toLong())
            }
            if (!child.isRunning) finish()
        }

        override fun onFinish() {
            // The current event is cleared only while it is still this behaviour, so an event set
            // by someone else is left alone.
            if (script.currentEvent === behavior) script.currentEvent = null
            // The behaviour played on the same body: the script goes on from the animations and facing it left.
            (behavior as? ScriptBase)?.let {
                it.getTrackNames().copyInto(script.getTrackNames())
                script.direction = it.direction
            }
            // A spot marked stayAfter stays taken after the behaviour ends.
            if (!levelAction.getSpot().stayAfter) levelAction.release()
        }
    }

    companion object {
        /** How long a strolling animal stops halfway, in milliseconds. */
        const val STROLL_PAUSE_MS = 1500
    }
}
