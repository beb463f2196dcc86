/*
 * Tests the swimming scene in its plain and duck forms. It runs a full lap at low energy, and rain
 * while swimming must send him ashore and home. Rain while he climbs out must leave the queued
 * commands untouched. swimOneLap sets the energy first and requires the scene to finish rather
 * than be cancelled.
 */
package app.grandpa

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testing.TestVillage

class GrandpaSwimmingTest {
    private val village = TestVillage().quiet()
    private val grandpa = village.part.grandpaActor

    /** Swims one lap: the mood is low on energy. */
    private fun swimOneLap(duck: Boolean): List<String> {
        // Energy is set before the scene is created and run, so the low value is in place from its
        // start.
        grandpa.behavior.setEnergy(0.05f)
        val played = village.record(grandpa)
        val scene = GrandpaSwimming(grandpa, duck, grandpa.behavior)
        assertTrue(village.runToEnd(grandpa, scene))
        assertTrue(scene.isFinished && !scene.isCancelled)
        return played
    }

    @Test
    fun heJumpsInSwimsDivesAndClimbsOut() {
        val played = swimOneLap(false)
        val swim = arrayOf("swimming/jump_water", "swimming/float", "swimming/swim", "swimming/dive")
        assertTrue(played.first() == "home_out/plain" && played.last().startsWith("home_in/"), "$played")
        assertTrue(played.hasInOrder(*swim, "swimming/get_out_of_water", "swimming/shake_after_water"), "$played")
    }

    @Test
    fun asADuckHeWaddlesInPaddlesAndWaddlesHome() {
        val played = swimOneLap(true)
        val course = arrayOf("duck/home_out", "duck/walk", "duck/jump_water", "duck/swimming", "duck/get_out_of_water", "duck/walk", "duck/home_in")
        assertTrue(played.hasInOrder(*course) && played.first() == course.first() && played.last() == course.last(), "$played")
    }

    @Test
    fun rainBringsHimBackAshoreAndHome() {
        // Each case builds its own village and grandpa, because the class's shared village would
        // still hold the state of the first case.
        for ((duck, ashore) in listOf(false to "swimming/get_out_of_water", true to "duck/get_out_of_water")) {
            val village = TestVillage().quiet()
            val grandpa = village.part.grandpaActor
            val scene = GrandpaSwimming(grandpa, duck, grandpa.behavior)
            grandpa.runScript(scene)
            // Waits until the swim command is current, then lets three more seconds pass so that
            // the rain comes mid-swim.
            assertTrue(village.runUntil(100_000) { scene.currentCmd?.getName() == if (duck) "duckSwim" else "swim" })
            village.frames(3_000)
            val played = village.record(grandpa)
            village.rain()
            assertTrue(village.runUntil(60_000) { !scene.isRunning })
            assertTrue(played.contains(ashore) && played.last().contains("home_in"), "$played")
        }
    }

    @Test
    fun rainWhileHeClimbsOutChangesNothing() {
        grandpa.behavior.setEnergy(0.05f)
        val scene = GrandpaSwimming(grandpa, false, grandpa.behavior)
        grandpa.runScript(scene)
        assertTrue(village.runUntil(100_000) { scene.currentCmd?.getName() == "comeAshore" })
        // Taken as a copy, because scene.commands itself is compared afterwards and could change
        // in place.
        val queued = scene.commands.toList()
        village.rain()
        assertEquals(queued, scene.commands)
        assertEquals("comeAshore", scene.currentCmd?.getName())
    }
}
