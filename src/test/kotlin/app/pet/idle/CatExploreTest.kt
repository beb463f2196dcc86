package app.pet.idle

import events.EventBus.EventMessage
import org.junit.jupiter.api.Test
import rs.lib.mp.spine.SpineAnimationState
import scripting.Script
import testing.TestVillage

class CatExploreTest {
    private fun explore(name: String, ms: Long, setup: (TestVillage, Cat) -> Unit) {
        val village = TestVillage().quiet()
        val cat = village.part.catActor
        val log = ArrayList<String>()
        Script.trace = { if ("cat" in it) log.add(it) }
        SpineAnimationState.trace = { log.add(it) }
        val t0 = System.nanoTime()
        try {
            setup(village, cat)
            village.frames(ms)
        } catch (e: Throwable) { log.add("THROWN $e"); e.printStackTrace() }
        Script.trace = null
        SpineAnimationState.trace = null
        log.add("pos ${cat.worldX} ${cat.worldZ} pose ${cat.pose} dir ${cat.direction} script ${cat.script} milk ${village.part.milkState.amount} took ${(System.nanoTime() - t0) / 1e6} ms")
        java.io.File("/tmp/cat-$name.txt").writeText(log.joinToString("\n"))
    }

    private fun post(v: TestVillage, n: String) = v.part.scenes().post(EventMessage(n, null, 0, true))

    @Test fun tree() = explore("tree", 40_000) { v, c -> post(v, "fishing"); c.runScript(ChooseSpotScript(c)) }
    @Test fun milk() = explore("milk", 60_000) { v, c -> post(v, "milk_bowl"); v.part.milkState.fill(); c.runScript(ChooseSpotScript(c)) }
    @Test fun walkrun() = explore("walkrun", 30_000) { v, c -> c.startTest() }
    @Test fun yawn() = explore("yawn", 5_000) { v, c -> c.runScript(YawnBehavior(c)) }
    @Test fun bird() = explore("bird", 5_000) { v, c -> c.runScript(CatchBirdBehavior(c)) }
    @Test fun walk() = explore("walk", 60_000) { v, c -> c.worldX = 100f; c.worldZ = 1150f; c.runScript(WalkBehavior(c, 1000f, 1100f)) }
    @Test fun idle() = explore("idle", 60_000) { v, c -> c.runScript(IdleBehavior(c)) }
    @Test fun start() = explore("start", 120_000) { v, c -> c.start() }
    @Test fun nothing() = explore("nothing", 60_000) { v, c -> c.runScript(ChooseSpotScript(c)) }
}
