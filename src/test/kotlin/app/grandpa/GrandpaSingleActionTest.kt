/*
 * Plays GrandpaSingleAction by index: the door actions 0, 3 and 4, the candle peep 5 and chicken
 * feeding 1. door is village node 2, whose x the door actions must leave him at. Feeding uses a
 * fresh village and nodes 20 and 25.
 */
package app.grandpa

import geom.Vec2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testing.TestVillage

class GrandpaSingleActionTest {
    private val village = TestVillage().quiet()
    private val grandpa = village.part.grandpaActor
    private val door = village.node(2)

    @Test
    fun doorActionsPlayInTheDoorwayAndLeaveHimIndoors() {
        // Pairs an index with its animation. Each run may record only that one mini_scene
        // animation, must leave him at the door's x, and must leave him hidden.
        for ((index, name) in listOf(0 to "shake_ones_fist", 3 to "go_out_with_a_gun", 4 to "peep_out")) {
            val played = village.record(grandpa)
            assertTrue(village.runToEnd(grandpa, GrandpaSingleAction(grandpa, index), 10_000))
            assertEquals(listOf("mini_scene/$name"), played)
            assertEquals(door.x(), grandpa.worldX)
            assertFalse(grandpa.isVisible)
        }
    }

    @Test
    fun candleLightsHimWhileHePeepsOutAtNight() {
        // Sets the stage's colour transform before the scene, giving the night this test calls
        // for.
        village.stage.requestColorTransform().fill(0.3f, 0, 3)
        val candle = ArrayList<Float>()
        var warm = false
        village.stage.ticker.onTick.add {
            // Element 3 of the candle slot's transform each tick, when the slot has one; this is
            // the value the fade check reads.
            grandpa.spineObject.getSlotColorTransform("candle")?.let { candle.add(it[3]) }
            // warm latches once element 0 of his own transform exceeds element 2 by more than 0.1.
            grandpa.spineObject.requestColorTransform().let { warm = warm || it[0] > it[2] + 0.1f }
        }
        val played = village.record(grandpa)
        assertTrue(village.runToEnd(grandpa, GrandpaSingleAction(grandpa, 5), 10_000))
        assertEquals(listOf("mini_scene/peep_out_candle"), played)
        // The candle fades in and out with the peeping; its warm light on him goes with him.
        assertTrue(candle.max() > 0.5f && candle.last() < 0.25f, "$candle")
        assertTrue(warm)
        val body = grandpa.spineObject.requestColorTransform()
        // Once he is back in, the two elements are equal again, so the warm tint has left him.
        assertEquals(body[0], body[2])
        assertFalse(grandpa.isVisible)
    }

    @Test
    fun feedingTakesHimToTheChickensAndBack() {
        val village = TestVillage().also { it.part.grandpaActor.stopAndThen {} }
        val grandpa = village.part.grandpaActor
        val feed = village.node(25)
        val nearest = HashMap<Any, Float>()
        val played = village.record(grandpa)
        village.stage.ticker.onTick.add {
            // Distances are gathered only once feeding has begun.
            if ("feed_chicken" in played) village.part.chickens.forEachAnimal {
                // Distance in the x-z plane to node 25. Each bird keeps its smallest distance.
                val distance = Vec2(it.worldX, it.worldZ).sub(feed).length()
                nearest[it] = minOf(distance, nearest[it] ?: distance)
            }
        }
        val scene = GrandpaSingleAction(grandpa, 1)
        grandpa.runScript(scene)
        assertTrue(village.runUntil(60_000) { "feed_chicken" in played })
        // He feeds standing at node 20's x, to within 1 unit.
        assertEquals(village.node(20).x(), grandpa.worldX, 1f)
        assertTrue(village.runUntil(60_000) { !scene.isRunning })
        // feed_chicken plays twice.
        assertEquals(2, played.count { it == "feed_chicken" }, "$played")
        assertTrue(played.last().startsWith("home_in"), "$played")
        // Fed, every bird has run to the feed, a spot they do not peck at otherwise.
        assertTrue(nearest.isNotEmpty() && nearest.values.all { it < 1f }, "$nearest")
    }
}
