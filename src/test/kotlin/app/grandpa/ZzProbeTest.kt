package app.grandpa

import org.junit.jupiter.api.Test
import scripting.Script
import testing.TestVillage

class ZzProbeTest {
    private fun probe(name: String, make: (GrandpaCharacter) -> Script) {
        Script.trace = { println("TR $name $it") }
        try {
            val village = TestVillage().quiet()
            val grandpa = village.part.grandpaActor
            val played = village.record(grandpa)
            val s = make(grandpa)
            val ok = village.runToEnd(grandpa, s, 400_000)
            println("PROBE $name ended=$ok finished=${s.isFinished} x=${grandpa.worldX} z=${grandpa.worldZ} vis=${grandpa.isVisible}\n   $played")
        } catch (e: Throwable) {
            println("PROBE $name FAILED $e"); e.printStackTrace(System.out)
        }
    }

    @Test
    fun all() {
        probe("sled") { PigSleddingScene(it, it.behavior) }
        probe("single") { GrandpaSingleAnimationScene(it, "sleigh/idle", 0) }
        probe("pursuit") { PigPursuit(it) }
        probe("ski") { SkiGrandpaActor(it, it.behavior) }
    }
}
