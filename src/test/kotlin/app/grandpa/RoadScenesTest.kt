/*
 * Checks grandpa's road scenes in a quiet test village: the sled pulled by the pig, the pig
 * running ahead of him, and the skier. It checks where each scene ends relative to path nodes 24
 * and 22, and how the skier answers the road and disappear messages. x gives a path node's x, near
 * compares floats within 0.01, and post sends a named message to the effect scheduler.
 */
package app.grandpa

import events.EventBus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testing.TestVillage
import util.DirectionUtils

/** Grandpa's scenes that come in at the screen's edge and go along the road, not through the door. */
class RoadScenesTest {
    private val village = TestVillage().quiet()
    private val grandpa = village.part.grandpaActor
    private val path = village.part.pathSet

    private fun x(node: Int) = path.getNode(node).position.x()

    private fun near(a: Float, b: Float) = kotlin.math.abs(a - b) < 0.01f

    private fun post(name: String) = village.part.effectScheduler.post(EventBus.EventMessage(name))

    @Test
    fun pigPullsTheSledFromTheScreenEdgeToTheEndOfTheRoad() {
        val scene = PigSleddingScene(grandpa, grandpa.behavior)
        val sledPlayed = village.record(village.part.sledActor)
        grandpa.runScript(scene)
        val played = village.record(grandpa)
        // He comes in from beyond an edge, with the pig harnessed to his sled.
        assertTrue(grandpa.worldX < 0f || grandpa.worldX > village.landscape.info.getWidth(), "${grandpa.worldX}")
        assertTrue(scene.getAttachments().containsKey("pig"))
        assertTrue(village.runUntil(60_000) { !scene.isRunning })
        assertEquals(listOf("sled/walk"), played)
        assertEquals(List(3) { "sled/idle" }, sledPlayed.take(3))
        // He ends either 100 units right of node 24's x or 100 units left of node 22's x.
        assertTrue(near(grandpa.worldX, x(24) + 100f) || near(grandpa.worldX, x(22) - 100f), "${grandpa.worldX}")
        assertTrue(scene.isFinished && scene.getAttachments().isEmpty())
    }

    @Test
    fun pigRunsAheadOfHimAllAlongHisRoute() {
        val scene = PigPursuit(grandpa)
        val pig = village.part.pigActor
        grandpa.runScript(scene)
        val played = village.record(grandpa)
        village.frames(5_000)
        assertTrue(pig.isVisible)
        assertEquals(grandpa.direction, pig.direction)
        // 200 units ahead, as it stood a frame ago: he chases it.
        assertEquals(grandpa.worldX + 200f * DirectionUtils.sign(grandpa.direction), pig.worldX, 10f)
        assertTrue(village.runUntil(300_000) { !scene.isRunning })
        assertTrue(played.all { it == "run/0" || it.startsWith("rotation/") } && "run/0" in played, "$played")
        // He ends at an end of the chickens' or the cows' route, 30 units off it.
        val end = listOf(24, 22, 39, 32).map { path.getNode(it).position }
        // His z is compared with the node's y minus 30, because the path positions' y corresponds
        // to the world z.
        assertTrue(end.any { near(it.x(), grandpa.worldX) && near(it.y() - 30f, grandpa.worldZ) }, "${grandpa.worldX}, ${grandpa.worldZ}")
    }

    @Test
    fun skierGoesAlongTheRoadAndBackWithHisOwnAnimations() {
        val scene = SkiGrandpaActor(grandpa, grandpa.behavior)
        val played = village.record(grandpa)
        // Both bounds start at the extremes, so the first tick's x replaces them.
        var left = Float.MAX_VALUE
        var right = -Float.MAX_VALUE
        grandpa.runScript(scene)
        assertTrue(village.runUntil(600_000) {
            left = minOf(left, grandpa.worldX)
            right = maxOf(right, grandpa.worldX)
            !scene.isRunning
        })
        assertTrue(played.isNotEmpty() && played.all { it in listOf("ski/push2", "ski/walk2", "ski/walk") }, "$played")
        // Both ends of the road are passed, and he ends beyond one of them.
        assertTrue(left < x(24) && right > x(22), "$left..$right")
        // The skier ends 50 units left of node 24 or right of node 22, the opposite sides to the
        // sled's 100-unit offsets.
        assertTrue(near(grandpa.worldX, x(24) - 50f) || near(grandpa.worldX, x(22) + 50f), "${grandpa.worldX}")
    }

    @Test
    fun skierSetsOffRightAfterFishing() {
        // Uses its own village without quiet() and starts both scenes by name through the part.
        val test = TestVillage()
        test.part.runScript("fish")
        test.frames(1_000)
        test.part.runScript("ski")
        test.frames(5_000)
        // The ski script must have taken over within five seconds of being asked for right after
        // fishing.
        assertTrue(test.part.grandpaActor.script is SkiGrandpaActor)
    }

    @Test
    fun skierSlowsDownForTheRoadAndRefusesADisappearanceOfNobody() {
        val scene = SkiGrandpaActor(grandpa, grandpa.behavior)
        grandpa.runScript(scene)
        village.frames(3_000)
        val played = village.record(grandpa)
        // The road warning comes after three seconds of skiing, and the next four animations must
        // be the slow walk.
        post("beware_road")
        village.frames(4_500)
        assertEquals(List(4) { "ski/walk" }, played.take(4))
        // Posting disappear throws IllegalStateException out of post and leaves the scene
        // unfinished.
        assertThrows(IllegalStateException::class.java) { post("disappear") }
        assertFalse(scene.isFinished)
    }
}
