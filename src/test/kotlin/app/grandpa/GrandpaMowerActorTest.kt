package app.grandpa

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testing.TestVillage

class GrandpaMowerActorTest {
    private val village = TestVillage().quiet()
    private val grandpa = village.part.grandpaActor

    @Test
    fun mowsToAndFroUntilTimeIsUpThenCarriesTheScytheHome() {
        val scene = GrandpaMowerActor(grandpa, grandpa.behavior, 1)
        val played = village.record(grandpa)
        val xs = ArrayList<Float>()
        val carried = HashSet<String>()
        village.stage.ticker.onTick.add {
            val anim = grandpa.spineObject.state.getCurrent(0)?.animationName ?: ""
            if (anim == "mow/mow") xs.add(grandpa.worldX)
            // The scythe is an item in his hand only while he walks; mowing, it is his animation's.
            if (scene.getAttachments().containsKey("mower")) carried.add(anim)
        }
        assertTrue(village.runToEnd(grandpa, scene))
        assertEquals(listOf("mow/mow_start2", "mow/mow"), played.take(2), "$played")
        assertTrue("mow/rotation" in played, "$played")
        // He turns back at the end of each line, so he mows the same patch of lawn.
        assertTrue(xs.max() - xs.min() < 320f, "from ${xs.min()} to ${xs.max()}")
        // He mows for more than 180 s before he stops.
        assertTrue(scene.elapsedTime > 180f)
        // mow_finish2 comes after the start, and he ends by going in.
        assertTrue(played.indexOf("mow/mow_finish2") > 0 && played.last().startsWith("home_in"), "$played")
        assertTrue("mow/mow" !in carried && carried.any { it.startsWith("walk/") }, "$carried")
        assertFalse(scene.getAttachments().containsKey("mower"))
        assertFalse(grandpa.isVisible)
    }
}
