package grandma.scene

import org.junit.jupiter.api.Test
import rs.lib.mp.spine.SpineAnimationState
import scripting.Script
import testing.TestVillage

class ScratchGrandmaTest {
    private fun <T> traced(f: () -> T): T {
        Script.trace = ::println
        SpineAnimationState.trace = ::println
        try { return f() } finally { Script.trace = null; SpineAnimationState.trace = null }
    }

    @Test
    fun benchHidden() {
        val village = TestVillage().quiet()
        val grandma = village.part.grandmaActor
        grandma.isVisible = false
        println("=== BENCH visible=${grandma.isVisible} x=${grandma.worldX} z=${grandma.worldZ}")
        val played = village.record(grandma)
        val scene = GrandmaBenchScene(grandma, 0)
        traced {
            grandma.runScript(scene)
            village.runUntil(20_000) { scene.getTrackNames()[0] == "bench/idle" }
        }
        println("=== BENCH seated x=${grandma.worldX} z=${grandma.worldZ} played=$played")
    }

    @Test
    fun coffee() {
        val village = TestVillage().quiet()
        val grandma = village.part.grandmaActor
        grandma.isVisible = false
        println("=== COFFEE")
        val played = village.record(grandma)
        val scene = GrandmaCoffeeScene(grandma)
        val ok = traced { village.runToEnd(grandma, scene, 400_000) }
        println("=== COFFEE END ok=$ok played=${played.distinct()} x=${grandma.worldX} z=${grandma.worldZ} vis=${grandma.isVisible}")
    }

    @Test
    fun milk() {
        val village = TestVillage().quiet()
        val grandma = village.part.grandmaActor
        val cow = village.part.cowActor
        grandma.isVisible = false
        println("=== MILK")
        val played = village.record(grandma)
        val cowPlayed = village.record(cow)
        val scene = ScriptGrandmaMilkCow(grandma)
        val ok = traced { village.runToEnd(grandma, scene, 400_000) }
        println("=== MILK END ok=$ok played=$played x=${grandma.worldX} z=${grandma.worldZ}")
        println("=== COW played=$cowPlayed x=${cow.worldX} z=${cow.worldZ} script=${cow.script}")
        traced { village.frames(60_000) }
        println("=== COW later played=$cowPlayed x=${cow.worldX} z=${cow.worldZ} script=${cow.script}")
    }
}
