package app.grandpa

import org.junit.jupiter.api.Test
import rs.lib.mp.spine.SpineAnimationState
import scripting.Script
import testing.TestVillage

class Gp3ScratchTest {
    private fun run(name: String, make: (TestVillage) -> Script) {
        val village = TestVillage().quiet()
        val g = village.part.grandpaActor
        println("===== $name")
        var t = 0L
        village.stage.ticker.onTick.add { t += it }
        Script.trace = { println("${t} " + it) }
        SpineAnimationState.trace = { if (!it.startsWith("dog") && !it.startsWith("spine")) println("${t}   " + it) }
        val s = make(village)
        val ok = try { village.runToEnd(g, s, 400_000) } catch (e: Throwable) { e.printStackTrace(System.out); false }
        Script.trace = null
        SpineAnimationState.trace = null
        println("===== $name ended=$ok running=${s.isRunning}")
    }

    @Test
    fun scratch() {
        val which = System.getProperty("gp3", "dig")
        for (w in which.split(",")) when (w) {
            "dig" -> run("dig") { GrandpaDiggingScene(it.part.grandpaActor, it.part.grandpaActor.behavior) }
            "dig1" -> run("dig1") { GrandpaDiggingScene(it.part.grandpaActor, it.part.grandpaActor.behavior, 1) }
            "w0" -> run("w0") { GrandpaWorkoutScene(it.part.grandpaActor, 0, it.part.grandpaActor.behavior) }
            "w1" -> run("w1") { GrandpaWorkoutScene(it.part.grandpaActor, 1, it.part.grandpaActor.behavior) }
            "w2" -> run("w2") { GrandpaWorkoutScene(it.part.grandpaActor, 2, it.part.grandpaActor.behavior) }
            "s0", "s1", "s3", "s4", "s5" -> run(w) { GrandpaSingleAction(it.part.grandpaActor, w.substring(1).toInt()) }
            "a0" -> run("a0") { ArtistActor(it.part.grandpaActor, 0) }
            "a1" -> run("a1") { ArtistActor(it.part.grandpaActor, 1, 2) }
            "mow" -> run("mow") { GrandpaMowerActor(it.part.grandpaActor, it.part.grandpaActor.behavior) }
            "dog" -> run("dog") { DogFetchScene(it.part.grandpaActor, it.part.grandpaActor.behavior, 0) }
        }
    }
}
