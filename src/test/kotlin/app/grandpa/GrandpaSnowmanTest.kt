/*
 * Tests for GrandpaSnowman in winter. A snowman he builds, the container child named snowman_spn,
 * stays after he goes in. A second run with mask 0 finds it standing: it ends with no time
 * elapsed, nothing played and the old snowman kept. Mask 2 instead disposes of the old snowman and
 * builds a new one.
 */
package app.grandpa

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stage.Actor
import testing.TestVillage

class GrandpaSnowmanTest {
    private val village = TestVillage("winter").quiet()
    private val grandpa = village.part.grandpaActor

    /**
     * Looks the snowman up by name on every call, so after a rebuild it returns the new actor.
     */
    private fun snowman() = village.part.getContainer().getChildByName("snowman_spn") as Actor

    /**
     * Records, runs the scene to its end, and returns the scene together with what he played.
     */
    private fun build(mask: Int): Pair<GrandpaSnowman, List<String>> {
        val played = village.record(grandpa)
        val scene = GrandpaSnowman(grandpa, grandpa.behavior, mask)
        assertTrue(village.runToEnd(grandpa, scene))
        return scene to played
    }

    @Test
    fun heBuildsASnowmanThatStaysWhenHeGoesIn() {
        val (scene, played) = build(0)
        assertCourse(scene, played, "snowman/part_1", "snowman/part_2", "snowman/part_3")
        village.frames(5_000)
        val snowman = snowman()
        assertTrue(snowman.isVisible && !snowman.isDisposed())
        // After he goes in, the snowman is left on its final build stage.
        assertEquals("part_3", snowman.spineObject.getState().getCurrent(0)?.animationName)
    }

    @Test
    fun aSnowmanStandingEndsTheSceneAtOnceUnlessHeIsToldToBuildAnew() {
        build(0)
        val first = snowman()
        val (again, played) = build(0)
        assertEquals(0f, again.elapsedTime)
        assertTrue(played.isEmpty() && !first.isDisposed())
        val (anew, rebuilt) = build(2)
        assertCourse(anew, rebuilt, "snowman/part_1", "snowman/part_2", "snowman/part_3")
        assertTrue(first.isDisposed())
        assertNotSame(first, snowman())
    }
}
