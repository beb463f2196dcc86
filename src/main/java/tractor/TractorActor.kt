package tractor

import action.CallbackCmd
import action.PauseAction
import action.ResetAction
import action.WaitCmd
import app.character.ScriptBase
import events.EventBus
import landscape.LandscapeView
import stage.Actor
import util.DirectionUtils
import kotlin.random.Random

/**
 * The tractor that drives along the village road now and then. While it is on the road it tells
 * the village so ("appear", "beware_road", "disappear"), and the others watch or make way.
 */
class TractorActor(view: LandscapeView) : Actor(view) {
    /** Drives from one end of the road to the other, the way the direction faces. */
    private class DriveScript(actor: Actor, private val driveDirection: Int) : ScriptBase("tractor_drive", actor, 0) {
        override fun doStart() {
            // A drive to the right goes from the left road node to the right one, and the other
            // way round.
            val from = if (driveDirection == DirectionUtils.RIGHT) ROAD_LEFT else ROAD_RIGHT
            val to = if (driveDirection == DirectionUtils.RIGHT) ROAD_RIGHT else ROAD_LEFT
            moveToNode(from)
            direction = driveDirection
            startScript()
            runAnimation()
            scriptQueue.post(EventBus.EventMessage("appear", this))
            // The road warning stays posted until leave() stops it.
            scriptQueue.post(EventBus.EventMessage("beware_road", this, 0, true))
            addCmd(PauseAction(to))
            // Queued after PauseAction(to), so the warning lasts the whole drive and ends before
            // the reset.
            addCmd(CallbackCmd { leave() })
            addCmd(ResetAction())
        }

        private fun leave() {
            scriptQueue.stopEvent("beware_road")
            scriptQueue.post(EventBus.EventMessage("disappear", this))
            // Stays hidden until the next drive shows it.
            actor.isVisible = false
        }
    }

    /** Waits off the road between drives. */
    private class WaitScript(actor: Actor) : ScriptBase("tractor_wait", actor, 0) {
        override fun doStart() {
            actor.isVisible = false
            // 60 to just under 180 seconds; the upper bound is excluded.
            addCmd(WaitCmd(Random.nextInt(60_000, 180_000)))
            addCmd(ResetAction())
        }
    }

    init {
        name = "tractor"
        setSkeletonFiles(arrayOf("tractor.skel"))
        // Hidden until the first drive.
        isVisible = false
    }

    /** Waits, drives across in a random direction, and so on. */
    fun start() {
        runScript(WaitScript(this).also {
            // Only a wait that ends on its own leads to a drive; a cancel (another runScript,
            // stopAndThen or dispose) ends the cycle.
            it.onFinishSignal.add { e -> if (!e.script.isCancelled) startDrive(DirectionUtils.randomDirection()) }
        })
    }

    fun startDrive(direction: Int) {
        // A drive that ends on its own leads to a new wait; a cancelled one does not.
        runScript(DriveScript(this, direction).also { it.onFinishSignal.add { e -> if (!e.script.isCancelled) start() } })
    }

    companion object {
        private const val ROAD_LEFT = 24
        private const val ROAD_RIGHT = 22
    }
}
