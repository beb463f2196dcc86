package grandma.scene

import util.DirectionUtils
import action.PauseAction
import action.ResetAction
import action.SceneAction
import action.StopAction
import app.village.cow.MilkingCow
import events.EventBus.EventMessage
import geom.Vec2
import stage.Actor

/**
 * Grandma milks the cow. She calls the cow to the milking place ("cow_init_milk", the scene's
 * mask as its flags: with bit 1 both start there), goes to its side and waits for it, milks it
 * while "grandma_milking" is posted, lets it go back to its pasture ("cow_finish_milk") and goes
 * home, where she fills the cat's bowl by the door and posts "milk_bowl" for the cat, to stay.
 */
class ScriptGrandmaMilkCow(
    actor: Actor,
    mask: Int = 0
) : GrandmaSceneBase("grandma_milking", actor, mask) {
    /** Whether the cow was called and not yet let go. */
    private var cowCalled = false

    /** The path cell at which the cow is milked. */
    fun cellIndex(): Int = MILK_CELL

    /** The milking place, as an offset from the cell. */
    fun milkOffset(): Vec2 = MILK_OFFSET.copy()

    /**
     * Where she milks, as an offset from the cell: 80 to the left of the cow, which walks up to a
     * point 80 to the right of the milking place, or is put on the place itself with bit 1.
     */
    private fun ownOffset(): Vec2 = if (hasMask(1)) milkOffset().add(Vec2(-COW_SIDE, 0f)) else milkOffset()

    override fun doStart() {
        direction = DirectionUtils.RIGHT
        addCmd(SkinSetupAction())
        // Set before the call is posted, so a scene cut short anywhere after this still lets the
        // cow go from doFinish.
        village.cowActor.milkingScript()
        cowCalled = true
        scriptQueue.post(EventMessage("cow_init_milk", this, mask))
        if (hasMask(1)) {
            moveToNodeOffsetVec(cellIndex(), ownOffset())
        } else {
            addCmd(PauseAction(cellIndex(), ownOffset(), true))
        }
        addCmd(WaitForCowAction())
        // Posted sticky only once the cow stands at the place; releaseCow stops it again.
        addCallback { scriptQueue.post(EventMessage("grandma_milking", this, sticky = true)) }
        addPlayAnimationDefault(MILK_START)
        repeat(MILK_LOOPS) { addPlayAnimationDefault(MILK_IDLE) }
        addPlayAnimationDefault(MILK_END)
        // This clears cowCalled, so the releaseCow in doFinish afterwards posts nothing a second
        // time.
        addCallback { releaseCow() }
        addCmd(PauseAction(2))
        addCmd(StopAction())
        addCallback { village.milkState.fill(); scriptQueue.post(EventMessage("milk_bowl", this, sticky = true)) }
        addCmd(HomeInState())
        addCmd(ResetAction())
    }

    override fun doFinish() {
        super.doFinish()
        // A scene cut short lets the cow go all the same.
        releaseCow()
    }

    private fun releaseCow() {
        // Called from the queue and from doFinish; the flag makes "cow_finish_milk" go out at most
        // once per call of the cow.
        if (!cowCalled) return
        cowCalled = false
        scriptQueue.stopEvent("grandma_milking")
        scriptQueue.post(EventMessage("cow_finish_milk", this))
    }

    /** Waits until the cow stands at the milking place (at once when both started there), then faces it. */
    inner class WaitForCowAction : SceneAction() {
        override fun getName(): String = "waitForCow"

        override fun update(dt: Float) {
            val cow = village.cowActor.script as? MilkingCow
            // Waits only while a running cow script is not yet ready. With bit 1, with no
            // MilkingCow script, or with one that stopped, it ends at once.
            if (cow != null && cow.isRunning && !hasMask(1) && !cow.isMilkReady) return
            // At equal x she faces right.
            if (cow != null) changeDirection(if (cow.actor.worldX >= actor.worldX) DirectionUtils.RIGHT else DirectionUtils.LEFT)
            finish()
        }
    }

    private companion object {
        const val MILK_CELL = 25
        val MILK_OFFSET = Vec2(-60f, 0f)
        /**
         * With bit 1 she stands at (-60 - 80, 0) = (-140, 0) from cell 25; without it, at (-60,
         * 0).
         */
        const val COW_SIDE = 80f
        const val MILK_LOOPS = 4
        const val MILK_START = "milking/start"
        const val MILK_IDLE = "milking/idle"
        const val MILK_END = "milking/end"
    }
}
