package app.dog

import app.grandpa.DogFetchScene
import behavior.Mood
import events.EventBus
import org.junit.jupiter.api.Test
import scripting.Script
import testing.TestVillage

class DogScratchTest {
    @Test
    fun explore() {
        val lines = ArrayList<String>()
        Script.trace = { if (it.contains("dog")) lines.add(it) }
        val village = TestVillage().quiet()
        val dog = village.part.dogActor
        val grandpa = village.part.grandpaActor
        grandpa.script = DogFetchScene(grandpa, Mood(grandpa.landscapeView!!), 0)
        val p0 = village.record(dog) as ArrayList; val p1 = village.record(dog, 1) as ArrayList; val p2 = village.record(dog, 2) as ArrayList
        val bus = village.part.effectScheduler
        fun step(name: String, value: Int = 0) {
            lines.add("==== $name")
            bus.post(EventBus.EventMessage(name, null, value))
            val s = dog.script as DogFetchBehavior
            val ok = village.runUntil(60_000) { s.isIdle }
            lines.add("==== idle=$ok x=${dog.worldX} z=${dog.worldZ} dir=${dog.direction} sit=${dog.isSitting()} stick=${dog.getHeadStickLevel()} head=${dog.isHeadAllowed()} p0=$p0 p1=$p1 p2=$p2")
            p0.clear(); p1.clear(); p2.clear()
        }
        try {
            dog.setState(DogActor.STATE_PLAY)
            village.frames(2000)
            lines.add("after runin x=${dog.worldX} z=${dog.worldZ} screen=${dog.screenX}")
            step("dog_fetch_start")
            step("dog_fetch_jump")
            step("dog_fetch_throwover_start", 50)
            step("dog_fetch_go_to_initial")
            step("dog_fetch_go_to_initial")
            step("dog_fetch_sausage")
            step("dog_fetch_pet")
            step("dog_fetch_finish")
        } catch (e: Throwable) { e.printStackTrace() }
        Script.trace = null
        println(lines.joinToString("\n"))
    }
}
