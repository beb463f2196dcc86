/*
 * Drives the sunbathing scene in a quiet test village. The first test runs it to the end and
 * checks its course, its length and that the rolls alternate. The second posts rain while he lies
 * on his stomach and checks that he rolls back before leaving.
 */
package app.grandpa

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testing.TestVillage

class GrandpaSunbatheTest {
    private val village = TestVillage().quiet()
    private val grandpa = village.part.grandpaActor

    @Test
    fun heLiesInTheSunTurningOverAndGoesHomeAfterTwoMinutes() {
        val played = village.record(grandpa)
        val scene = GrandpaSunbathe(grandpa)
        assertTrue(village.runToEnd(grandpa, scene))
        assertCourse(scene, played, "sunbathe/start", "sunbathe/idle", "sunbathe/end")
        assertTrue(scene.elapsedTime > 120f)
        // Each roll onto the stomach is followed by a roll back.
        val rolls = played.filter { it.startsWith("sunbathe/rotation") }
        // Even positions must hold the roll onto the stomach and odd ones the roll back, so four
        // rolls must read rotation, rotation2, rotation, rotation2.
        assertEquals(rolls.indices.map { if (it % 2 == 0) "sunbathe/rotation" else "sunbathe/rotation2" }, rolls)
    }

    @Test
    fun rainWhileHeLiesOnHisStomachMakesHimRollBackAndLeave() {
        val scene = GrandpaSunbathe(grandpa, 1)
        grandpa.runScript(scene)
        assertTrue(village.runUntil(110_000) { scene.getTrackNames()[0] == "sunbathe/idle_stomach" })
        // Recording starts once the stomach idle is already on track 0, so played.take(3) begins
        // with that idle and the roll back follows it.
        val played = village.record(grandpa)
        village.rain()
        assertTrue(village.runUntil(30_000) { !scene.isRunning })
        assertEquals(listOf("sunbathe/idle_stomach", "sunbathe/rotation2", "sunbathe/end"), played.take(3))
        assertTrue(played.last().contains("home_in"))
    }
}
