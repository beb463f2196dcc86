package app.grandpa

import org.junit.jupiter.api.Test
import rs.lib.mp.spine.SpineAnimationState
import scripting.Script
import testing.TestVillage

class ZzExploreG6Test {
    private fun explore(label: String, season: String = "summer", make: (GrandpaCharacter) -> Script) {
        val village = TestVillage(season).quiet()
        val g = village.part.grandpaActor
        val played = village.record(g)
        val out = StringBuilder()
        Script.trace = { out.append(it).append('\n') }
        val s = make(g)
        val ok = try { village.runToEnd(g, s, 400_000) } catch (e: Throwable) { out.append("EXC $e\n"); e.stackTrace.take(12).forEach { out.append("   at $it\n") }; false }
        Script.trace = null
        java.io.File("/tmp/g6-explore-$label.txt").writeText("ended=$ok finished=${s.isFinished} cancelled=${s.isCancelled}\nplayed=$played\n$out")
    }

    @Test fun bench0() = explore("bench0") { GrandpaBenchScene(it, 0, it.behavior) }
    @Test fun bench1() = explore("bench1") { GrandpaBenchScene(it, 1, it.behavior) }
    @Test fun bench2() = explore("bench2") { GrandpaBenchScene(it, 2, it.behavior) }
    @Test fun bench3() = explore("bench3") { GrandpaBenchScene(it, 3, it.behavior) }
    @Test fun coffee() = explore("coffee") { GrandpaCoffee(it, it.behavior) }
    @Test fun fishing() = explore("fishing") { GrandpaFishing(it, 0) }
    @Test fun winter() = explore("winter", "winter") { GrandpaWinterFishingScene(it, 0) }
    @Test fun kite() = explore("kite") { GrandpaKite(it, 0) }
    @Test fun swim() = explore("swim") { GrandpaSwimming(it, false, it.behavior) }
    @Test fun duck() = explore("duck") { GrandpaSwimming(it, true, it.behavior) }
    @Test fun snowman() = explore("snowman", "winter") { GrandpaSnowman(it, it.behavior, 0) }
    @Test fun sunbathe() = explore("sunbathe") { GrandpaSunbathe(it) }
    @Test fun wood() = explore("wood") { GrandpaWoodcutter(it, it.behavior) }
}
