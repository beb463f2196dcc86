/*
 * Runs the cat's drinking at the milk bowl. doStart claims the shared MilkState busy flag and
 * queues the opening animations. onQueueEmpty queues drink loops until the amount reaches zero or
 * milk is unavailable, then queues a reset. doFinish moves the cat one unit off the bowl depth and
 * frees the flag.
 */
package app.pet.idle

import action.AnimationAction
import action.ResetAction
import app.character.MilkState
import debug.LogFlags
import kotlin.random.Random
import stage.Actor
import text.IndexedNames
import time.Clock

/**
 * Drink milk and update milk level
 */
class DrinkMilkBehavior(actor: Actor) : CatScript(actor) {
    companion object {
        private val drinkAnims = IndexedNames.generate("scene/drink_milk/loop", 3, 1)
    }

    private val maxSips = 10
    private val drinkState: MilkState get() = village().milkState
    init {
        setDisappearOnFinish(false)
    }

    override fun doStart() {
        // Only one drink may run at a time; doFinish clears the flag.
        check(!drinkState.busy)
        drinkState.busy = true
        // One unit in front of the bowl depth while drinking; doFinish moves one unit to either side
        // based on facing.
        actor.worldZ = pathSet().point(2).toVec2().coords[1] + MilkState.position.coords[1] - 1
        // Clears every Spine track with zero mix time, so the start animation begins without
        // blending into what was playing.
        spineObject.state.setEmptyAnimations(0f)
        if (drinkState.available) {
            addPlayAnimationDefault("scene/drink_milk/start")
        } else {
            addPlayAnimationDefault("scene/drink_milk/start")
            addPlayAnimationDefault("scene/drink_milk/end")
            addPlayAnimationDefault(if (Random.nextFloat() < 0.5f) "walk/tracks/look_face" else "walk/tracks/look_around")
        }
    }

    override fun doFinish() {
        // Direction 1 moves the cat toward lower z; any other direction moves it toward higher z.
        val dir = if (direction == 1) -1f else 1f
        actor.worldZ = pathSet().point(2).toVec2().coords[1] + MilkState.position.coords[1] + dir
        village().milkState.busy = false
        village().cat.lastBowlTime = Clock.now()
    }

    override fun onQueueEmpty() {

        if (!drinkState.available) {
            addCmd(ResetAction())
            return
        }

        // When LogFlags.enabled is set, the amount is zeroed, so the check below always takes the
        // ending branch.
        if( LogFlags.enabled ) {
            village().milkState.setAmount(0f)
        }

        if (village().milkState.amount <= 0f ) {
            // post-drink animation
            addPlayAnimationDefault("scene/drink_milk/end")
            addCmd(ResetAction())
        }
        else {
            // pick drink loop animation
            val i = Random.nextInt(drinkAnims.size)
            // The loop at index 1 plays without draining milk; the others drain it.
            addCmd(MilkLoopTrack(drinkAnims[i], i != 1))
        }
    }

    inner class MilkLoopTrack(name: String, private val drainsMilk: Boolean) :
        AnimationAction(name) {
        override fun update(dt: Float) {
            super.update(dt)
            if (this.drainsMilk) {
                val track = checkNotNull(script.tracks[0])
                // This is the share of one loop played this frame, divided by maxSips so that ten
                // full loops drain one unit. For example, speedScale 1, dt 0.5 and a 2 s track
                // give 0.25, which lowers the amount by 0.025.
                val loopFraction = (this@DrinkMilkBehavior.speedScale * dt) / track.trackDuration
                val milkState = this@DrinkMilkBehavior.village().milkState
                milkState.setAmount( milkState.amount - loopFraction / maxSips )
            }
        }
    }
}
