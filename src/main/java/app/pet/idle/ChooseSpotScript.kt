/*
 * Picks where the cat goes next. Starting it subscribes to beware_road events, queues a stand-up,
 * then chooses a level: the bench when the village state is open with milk or the grandma_bench
 * scene runs, the tree while fishing runs, and otherwise a random level area. Each time the queue
 * runs dry, the current action is queued again while it is usable; otherwise think is called.
 */
package app.pet.idle

import action.ActionCmd
import stage.Actor
import events.EventBus
import kotlin.random.Random
import level.LevelInfo.LevelType as CatLevel
import rs.core.mpLog
import util.MathUtils

internal class ChooseSpotScript(actor: Actor) : CatScript(actor), EventBus.EventListener {
    override fun onQueueEmpty() {
        val activeScript = currentAction
        if (activeScript != null && activeScript.isUsable()) {
            addCmd(ActionCmd(activeScript))
        } else {
            think()
        }
    }

    override fun doStart() {
        // Subscribed only while this script is active; doFinish removes the listener so later road
        // events are ignored.
        scriptQueue.subscribe("beware_road", this)
        // A cat left sitting or lying by its last behaviour gets up before it goes anywhere.
        addCmd(ChangePoseTask(Pose.STAND))
        chooseSpot()
    }

    override fun doFinish() {
        scriptQueue.unsubscribe(this)
    }

    override fun onEvent(e: Any) {
        handleEvent(e as EventBus.EventMessage)
    }

    private fun chooseSpot() {
        startScript()
        val catState  = village.villageState()
        val hasBench = catState.isOpen() && catState.hasMilk()

        currentLevel = when {
            hasBench || village.scenes().isRunning("grandma_bench") ->
                CatLevel.BENCH

            village.scenes().isRunning("fishing") ->
                CatLevel.TREE

            else -> {
                val levels = trailManager.levelAreas()
                MathUtils.randomItem(levels).level
            }
        }
        // Direction is 1 or 2 with equal odds, taken from the seeded random.
        direction = (if (seededRandom.nextBoolean()) 1 else 2)
        // Half of the backyard choices wait in the trail manager's queue instead of entering at
        // once.
        if (currentLevel==CatLevel.BACKYARD && Random.nextFloat()< 0.5f) {
            trailManager.queue().enqueue(this)
        } else {
            enter()
        }
    }

    fun handleEvent(event: EventBus.EventMessage) {
        if (isVerbose || actorView.isLoggingEnabled()) {
            mpLog("===" + glActor.name + ".onEvent(" + event.id() + ")")
        }
        // Only beware_road events lead to onArrived; other ids are only logged, and only when
        // logging is on.
        if (event.id() == "beware_road") {
            onArrived()
        }
    }
}
