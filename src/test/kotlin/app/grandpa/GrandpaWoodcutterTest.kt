/*
 * Runs the woodcutter scene at three-quarter energy to check the number of swings and that the
 * firewood travels home on his walk. It then posts rain just as the chopping starts, to check that
 * he still collects the wood and goes home.
 */
package app.grandpa

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testing.TestVillage

class GrandpaWoodcutterTest {
    private val village = TestVillage().quiet()
    private val grandpa = village.part.grandpaActor

    @Test
    fun heChopsAsManyLogsAsHisEnergyAllowsAndCarriesTheFirewoodHome() {
        grandpa.behavior.setEnergy(0.75f)
        val played = village.record(grandpa)
        val scene = GrandpaWoodcutter(grandpa, grandpa.behavior)
        fun firewood() = "firewood" in scene.getAttachments()
        var carried = false
        // A tick listener latches carried once the firewood attachment is seen while a walk
        // animation is on track 0. Nothing resets it to false.
        village.stage.ticker.onTick.add { carried = carried || firewood() && scene.getTrackNames()[0].startsWith("walk/") }
        assertTrue(village.runToEnd(grandpa, scene))
        val chop = "woodcutter/choop_wood"
        assertCourse(scene, played, "${chop}_start", "${chop}_finish", "${chop}_collect")
        // 18 swings at full energy: 13 at three quarters.
        assertEquals(13, played.count { it in listOf(chop, "${chop}_fail", "${chop}_fail_2") })
        assertTrue(carried)
        assertFalse(firewood())
    }

    @Test
    fun rainStopsTheChoppingButHeTakesTheFirewoodHome() {
        val scene = GrandpaWoodcutter(grandpa, grandpa.behavior, 1)
        grandpa.runScript(scene)
        assertTrue(village.runUntil(30_000) { scene.getTrackNames()[0] == "woodcutter/choop_wood_start" })
        val played = village.record(grandpa)
        village.rain()
        assertTrue(village.runUntil(30_000) { !scene.isRunning })
        assertEquals(listOf("woodcutter/choop_wood_start", "woodcutter/choop_wood_collect"), played.take(2))
        assertTrue(played.last().contains("home_in"))
    }
}
