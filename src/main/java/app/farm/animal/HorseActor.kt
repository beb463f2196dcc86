package app.farm.animal

import action.AnimationAction
import action.PauseAction
import action.ResetAction
import action.RunAnimAction
import action.WaitCmd
import app.character.ScriptBase
import landscape.LandscapeView
import stage.Actor
import kotlin.random.Random

/**
 * The horse: it grazes in its paddock and now and then goes on a trip along the road, alone or
 * pulling the cart with a load.
 */
class HorseActor(view: LandscapeView) : Actor(view) {
    /** Grazes at its spot, with pauses, until another script takes over. */
    private class GrazeScript(actor: Actor) : ScriptBase("horse_graze", actor, 0) {
        override fun doStart() {
            startScript()
        }

        override fun onQueueEmpty() {
            addCmd(AnimationAction(if (Random.nextBoolean()) "graze" else "idle"))
            addCmd(WaitCmd(Random.nextInt(1000, 4000)))
        }
    }

    /** Goes along the road from one end to the other and back to the paddock. */
    private class TripScript(actor: Actor, private val scenario: Int, private val cart: Boolean) :
        ScriptBase("horse_scenario_$scenario", actor, 0) {
        override fun doStart() {
            startScript()
            actor.spineObject.getSkeleton().setAttachment("cart", if (cart) "cart_load_$scenario" else "")
            addCmd(RunAnimAction(if (scenario % 2 == 0) "walk" else "run"))
            addCmd(PauseAction(ROAD_START))
            addCmd(PauseAction(ROAD_END))
            addCmd(RunAnimAction("walk"))
            addCmd(PauseAction(PADDOCK))
            addCmd(ResetAction())
        }
    }

    init {
        name = "horse"
        setSkeletonFiles(arrayOf("horse.skel"))
    }

    fun start() = runThenGraze(GrazeScript(this))

    /** Plays a trip: the scenario's number picks the load and the gait; the horse grazes after it. */
    fun startScenario(index: Int, withCart: Boolean) = runThenGraze(TripScript(this, index, withCart))

    /** Runs the script; when it ends (not cancelled), the horse grazes again. */
    private fun runThenGraze(script: ScriptBase) {
        runScript(script.also { it.onFinishSignal.add { e -> if (!e.script.isCancelled) start() } })
    }

    fun startTest() = startScenario(0, false)

    companion object {
        private const val ROAD_START = 24
        private const val ROAD_END = 22
        private const val PADDOCK = 11
    }
}
