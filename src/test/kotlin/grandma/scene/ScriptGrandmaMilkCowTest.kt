/*
 * Runs grandma's milking scene with the cow and checks where both stand, what each plays and what
 * follows. startMilking takes an int: with 2 the cow walks up to the milking place, with 1 both
 * begin already there. assertAt compares an actor's worldX and worldZ with a path node moved along
 * x. Grandma and the cow are recorded separately, so their lists show how the two scripts
 * alternate.
 */
package grandma.scene

import app.village.cow.MilkingCow
import geom.Vec2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stage.Actor
import testing.TestVillage

class ScriptGrandmaMilkCowTest {
    private val village = TestVillage().quiet()
    private val part = village.part
    private val grandma = part.grandmaActor
    private val cow = part.cowActor

    /** Checks that the actor stands dx to the right of the path node. */
    private fun assertAt(actor: Actor, node: Int, dx: Float) {
        // The node's y stands for the world z, which is why worldZ is compared with point.y().
        val point = village.node(node).add(Vec2(dx, 0f))
        assertEquals(point.x(), actor.worldX, 0.01f)
        assertEquals(point.y(), actor.worldZ, 0.01f)
    }

    @Test
    fun theCowWalksUpIsMilkedAndGoesBackToThePasture() {
        grandma.isVisible = false
        val herPlays = village.record(grandma)
        val cowPlays = village.record(cow)
        // As the life part's "milk" does.
        grandma.startMilking(2)
        val scene = grandma.script as ScriptGrandmaMilkCow
        assertTrue(village.runUntil(60_000) { scene.getTrackNames()[0] == "milking/start" })
        // The cow stops 20 right of node 25 and grandma 60 left of it, 80 apart.
        assertAt(cow, 25, 20f)
        assertAt(grandma, 25, -60f)
        // She faces the cow, on her right.
        assertEquals(2, scene.direction)
        // The cow walked up, stopped and waited, looking round and mooing.
        val waiting = cowPlays.drop(cowPlays.lastIndexOf("walk/default") + 1)
        assertTrue(waiting.isNotEmpty() && waiting.all { it == "walk/default_head" || it.startsWith("idle/moo") }, "$cowPlays")
        // It stands still while she milks.
        val milked = cowPlays.size
        assertTrue(village.runUntil(10_000) { scene.getTrackNames()[0] == "milking/end" })
        assertEquals(milked, cowPlays.size)
        assertAt(cow, 25, 20f)
        // Let go, it moos and walks back to the pasture; she goes in.
        assertTrue(village.runUntil(60_000) { Vec2(cow.worldX, cow.worldZ).sub(village.node(31)).length() < 0.01f })
        assertEquals(listOf("idle/moo_2_big", "walk/default_head"), cowPlays.subList(milked, milked + 2))
        assertTrue("walk/default" in cowPlays.drop(milked + 2), "$cowPlays")
        assertTrue(village.runUntil(60_000) { !scene.isRunning })
        val start = herPlays.indexOf("milking/start")
        // She milks in exactly four idle loops between sitting and getting up.
        assertEquals(listOf("milking/start") + List(4) { "milking/idle" } + "milking/end", herPlays.subList(start, start + 6))
        assertEquals("home_in/default", herPlays.last())
        // Grandma's scene has ended but the cow keeps running its own milking script.
        assertTrue((cow.script as MilkingCow).isRunning)
    }

    @Test
    fun homeFromMilkingSheFillsTheCatsBowlAndTheCatDrinksItEmpty() {
        val catPlays = village.record(part.catActor)
        grandma.startMilking(2)
        val scene = grandma.script!!
        // Three minutes are allowed for the cow to come, the milking and her walk home.
        assertTrue(village.runUntil(180_000) { !scene.isRunning })
        part.catActor.startAction()
        assertTrue(village.runUntil(120_000) { "scene/drink_milk/end" in catPlays })
        val drink = catPlays.drop(catPlays.indexOf("scene/drink_milk/start")).takeWhile { it != "scene/drink_milk/end" }
        // The drink has its start followed by at least one loop before the end.
        assertTrue(drink.size > 1 && drink.drop(1).all { it.startsWith("scene/drink_milk/loop") }, "$catPlays")
        // The cat leaves the milk amount at exactly zero.
        assertEquals(0f, part.milkState.amount)
    }

    @Test
    fun withMaskBit1BothStartAtTheMilkingPlace() {
        val herPlays = village.record(grandma)
        val cowPlays = village.record(cow)
        grandma.startMilking(1)
        village.frames(100)
        // With 1 the cow stands 60 left of node 25 and grandma 140 left, again 80 apart.
        assertAt(cow, 25, -60f)
        assertAt(grandma, 25, -140f)
        assertEquals(2, (cow.script as MilkingCow).direction)
        // After 100 ms she is already milking, with no walk first.
        assertEquals("milking/start", herPlays.last())
        // The cow holds still, with no animation, till she has milked it.
        assertTrue(village.runUntil(10_000) { cowPlays.isNotEmpty() })
        // By the time the cow plays anything, her milking has reached its end.
        assertEquals("milking/end", herPlays.last())
        assertEquals("idle/moo_2_big", cowPlays.first())
    }
}
