/*
 * Tests for GrandpaDiggingScene with fixed seeds, so its random plan is the same on every run.
 * Depending on the seed he digs lines back and forth, digs one deep hole, or first goes back in
 * for a forgotten spade; a further test makes it rain twice. The scene helper sets the seed before
 * building the scene, and unseed clears it after each test so other tests draw freely.
 */
package app.grandpa

import action.MoveAction
import events.EventBus
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testing.TestVillage
import util.SeedSource

class GrandpaDiggingSceneTest {
    private val village = TestVillage().quiet()
    private val grandpa = village.part.grandpaActor

    @AfterEach
    fun unseed() = SeedSource.setSeed(null)

    /** The scene, by default on the spot (mask 1), its random plan drawn from the seed. */
    private fun scene(seed: Long, mask: Int = 1): GrandpaDiggingScene {
        SeedSource.setSeed(seed)
        // Seeding comes first, so the scene built here draws from that seed.
        return GrandpaDiggingScene(grandpa, grandpa.behavior, mask)
    }

    @Test
    fun digsLinesToAndFroAtHisSpotThenGoesIn() {
        val played = village.record(grandpa)
        val xs = ArrayList<Float>()
        // Records his x on every tick that track 0 plays the dig animation, giving the span of
        // ground he covers.
        village.stage.ticker.onTick.add { if (grandpa.spineObject.state.getCurrent(0)?.animationName == "diging/dig") xs.add(grandpa.worldX) }
        assertTrue(village.runToEnd(grandpa, scene(LINES)))
        assertEquals(listOf("diging/dig_start2", "diging/dig"), played.take(2), "$played")
        assertTrue("diging/rotation" in played, "$played")
        // He turns back at the end of each line, so the digging stays near where it began.
        assertTrue(xs.max() - xs.min() < 320f, "from ${xs.min()} to ${xs.max()}")
        assertTrue(played.last().startsWith("home_in"), "$played")
        assertFalse(grandpa.isVisible)
    }

    @Test
    fun deepHoleIsDugOnceAndLeftWithItsFind() {
        val played = village.record(grandpa)
        assertTrue(village.runToEnd(grandpa, scene(HOLE)))
        assertEquals(listOf("diging/dig_start2", "diging/dig", "diging/dig_hole"), played.take(3), "$played")
        assertTrue(played.last().startsWith("home_in"), "$played")
    }

    @Test
    fun forgottenSpadeSendsHimBackInBeforeHeDigs() {
        val played = village.record(grandpa)
        assertTrue(village.runToEnd(grandpa, scene(FORGETS, 0)))
        val firstHomeIn = played.indexOfFirst { it.startsWith("home_in") }
        // The range 0 until firstHomeIn also rules out -1, so the forgot_something animation must
        // be present and must come before his first trip in.
        assertTrue(played.indexOf("mini_scene/forgot_something") in 0 until firstHomeIn, "$played")
        assertTrue(played.indexOf("diging/dig_start2") > firstHomeIn, "$played")
        // Two home_in entries: one for fetching the spade and one at the end.
        assertEquals(2, played.count { it.startsWith("home_in") }, "$played")
    }

    @Test
    fun rainSendsHimHomeRunningOnceHoweverOftenItComes() {
        val played = village.record(grandpa)
        val scene = scene(LINES)
        // The same message object is posted twice.
        val rain = EventBus.EventMessage("rain", null)
        grandpa.runScript(scene)
        assertTrue(village.runUntil(30_000) { "diging/dig" in played })
        village.part.effectScheduler.post(rain)
        // The second post arrives while he is already moving home.
        assertTrue(village.runUntil(30_000) { scene.currentCmd is MoveAction })
        village.part.effectScheduler.post(rain)
        assertTrue(village.runUntil(60_000) { !scene.isRunning })
        // A single dig_finish2 and a single home_in show that the second rain changed nothing.
        assertEquals(1, played.count { it == "diging/dig_finish2" }, "$played")
        assertEquals(1, played.count { it.startsWith("home_in") }, "$played")
        assertTrue(played.any { it.startsWith("run/") }, "$played")
    }

    private companion object {
        /** Seeds whose plan digs lines (variant 0), one deep hole (variant 1), or first forgets the spade. */
        const val LINES = 1L
        const val HOLE = 2L
        const val FORGETS = 3L
    }
}
