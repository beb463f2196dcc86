/*
 * Tests for GrandpaCoffee on a quiet village's grandpa. One test plays the whole scene and notes,
 * tick by tick, which track 0 animations play while the cup_of_coffee attachment is present. The
 * other starts rain partway through and checks he stops sipping and runs home.
 */
package app.grandpa

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testing.TestVillage

class GrandpaCoffeeTest {
    private val village = TestVillage().quiet()
    private val grandpa = village.part.grandpaActor

    @Test
    fun heTakesHisCoffeeToTheBenchAndHome() {
        val played = village.record(grandpa)
        val withCup = HashSet<String>()
        val scene = GrandpaCoffee(grandpa, grandpa.behavior)
        // Reads the scene's attachments on every call, so it reports the state at that moment.
        fun cupInHand() = "cup_of_coffee" in scene.getAttachments()
        village.stage.ticker.onTick.add { if (cupInHand()) withCup += scene.getTrackNames()[0] }
        assertTrue(village.runToEnd(grandpa, scene))
        assertCourse(scene, played, "bench/bench_sit", "coffee/idle_sniff", "bench/bench_sit")
        assertTrue(played.containsAll(listOf("coffee/idle", "coffee/idle2")))
        // The cup is in his hand as he walks, not while he sips, and gone once he is in.
        assertTrue(withCup.any { it.startsWith("walk/") } && withCup.none { it.startsWith("coffee/") }, "$withCup")
        assertFalse(cupInHand())
    }

    @Test
    fun rainSendsHimRunningHome() {
        val scene = GrandpaCoffee(grandpa, grandpa.behavior, 1)
        grandpa.runScript(scene)
        village.frames(10_000)
        val played = village.record(grandpa)
        village.rain()
        assertTrue(village.runUntil(20_000) { !scene.isRunning })
        // drop(1) skips the first recorded entry, which may be the coffee animation already
        // playing when recording starts. After it, no coffee animation may follow, and the sit
        // must come before run/0.
        assertTrue(played.drop(1).none { it.startsWith("coffee/") } && played.hasInOrder("bench/bench_sit", "run/0"), "$played")
        assertTrue(played.last().contains("home_in"))
    }
}
