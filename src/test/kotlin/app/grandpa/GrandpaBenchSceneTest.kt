/*
 * Tests for GrandpaBenchScene in a quiet test village. Each test builds the scene for a stage
 * index, runs it on grandpa, and checks the animations recorded from him, the effects the
 * scheduler reports running and his answers to bus messages. Most tests share one village and
 * grandpa through the sit helper, which passes a trailing 1. Tests that compare several stages
 * build a fresh village for each stage, so nothing carries over between runs. Rain, the tractor
 * and bus messages are injected partway through, and the test then advances frames or runs until a
 * condition holds.
 */
package app.grandpa

import app.character.HouseOwner
import app.dog.HouseActor
import events.EventBus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testing.TestVillage

class GrandpaBenchSceneTest {
    private val village = TestVillage().quiet()
    private val grandpa = village.part.grandpaActor

    /**
     * Builds the scene for the given stage and hands it to grandpa's runScript at once. It returns
     * the scene so a test can poll its current command and tracks.
     */
    private fun sit(stage: Int) = GrandpaBenchScene(grandpa, stage, grandpa.behavior, 1).also { grandpa.runScript(it) }

    @Test
    fun eachVariantSitsDoesItsThingAndGoesHome() {
        // Indexed by stage: entry i is the run of animations expected between sitting down and
        // getting up for stage i. That pairs stage 0 with the nap, 1 with the guitar, 2 with the
        // balalaika and 3 with reading.
        val activities = listOf(
            arrayOf("bench/bench_sleep_start", "bench/bench_sleep", "bench/bench_sleep_finish"),
            arrayOf("guitar/guitar_start", "guitar/guitar_finish"),
            arrayOf("balalayika/balalayka_start", "balalayika/balalayka", "balalayika/balalayka_finish"),
            arrayOf("reading/book_start", "reading/book_idle", "reading/leaf_through", "reading/book_finish"),
        )
        for ((stage, activity) in activities.withIndex()) {
            // A fresh village on each pass, shadowing the class field, so the music flag and the
            // scheduler start clean for every stage.
            val village = TestVillage().quiet()
            val grandpa = village.part.grandpaActor
            val played = village.record(grandpa)
            // Built without the trailing argument that sit passes, and started by runToEnd rather
            // than runScript.
            val scene = GrandpaBenchScene(grandpa, stage, grandpa.behavior)
            var music = false
            var upAt = 0f
            village.stage.ticker.onTick.add {
                music = music || village.part.effectScheduler.isRunning("music_play")
                // The upAt == 0f check keeps only the elapsed time of the first tick whose command
                // is getup; later ticks don't overwrite it.
                if (upAt == 0f && scene.currentCmd?.getName() == "getup") upAt = scene.elapsedTime
            }
            assertTrue(village.runToEnd(grandpa, scene))
            assertCourse(scene, played, "bench/bench_sit", *activity, "bench/bench_sit")
            // He gets up from the balalaika after 30 s, from the rest after 180 s; the instruments tell the village of their music.
            assertEquals(stage == 2, upAt < 60f, "$stage: $upAt")
            // Music must have run at some tick exactly for stages 1 and 2. The next check requires
            // it to have stopped once the scene ends.
            assertEquals(stage in 1..2, music)
            assertFalse(village.part.effectScheduler.isRunning("music_play"))
        }
    }

    @Test
    fun rainEndsTheTuneAndHeRunsHome() {
        val scene = sit(1)
        // Twenty seconds of frames lets the guitar get under way before recording, so played holds
        // only what follows the rain.
        village.frames(20_000)
        val played = village.record(grandpa)
        village.context.weather.setRaining(true)
        assertTrue(village.runUntil(40_000) { !scene.isRunning })
        // The guitar finish, the sit and run/0 must appear in that order.
        assertTrue(played.hasInOrder("guitar/guitar_finish", "bench/bench_sit", "run/0"), "$played")
        assertTrue(played.last().contains("home_in"))
    }

    @Test
    fun heFollowsThePassingTractorWithHisHead() {
        sit(1)
        village.frames(5_000)
        // Recording starts before the tractor is sent, so head must be non-empty and hold nothing
        // but the head_left track for the whole pass.
        val head = village.record(grandpa, 4)
        village.part.runScript("tractor")
        village.frames(10_000)
        // The road lies in front of the bench, so he turns his head up the screen to it.
        assertTrue(head.isNotEmpty() && head.all { it == "tracks/head2/0/head_left" }, "$head")
    }

    @Test
    fun theTractorWakesHimFromHisNap() {
        val scene = sit(0)
        // Waits up to 150 s for track 0 to reach the looping sleep animation before the tractor
        // comes.
        assertTrue(village.runUntil(150_000) { scene.getTrackNames()[0] == "bench/bench_sleep" })
        val played = village.record(grandpa)
        village.part.runScript("tractor")
        village.frames(10_000)
        // Once woken he stays awake: the sleep finish is followed only by idles, and take(5)
        // ignores whatever comes after.
        val awake = listOf("bench/bench_sleep_finish", "bench/bench_idle_1", "bench/bench_idle_1", "bench/bench_idle_1")
        assertEquals(listOf("bench/bench_sleep") + awake, played.take(5))
    }

    @Test
    fun snoringHeAnswersThatHeSleepsAndRainEndsHisNapAtOnce() {
        val scene = sit(0)
        // Polls until the current command is a SnoreSleepTask, so the request lands in the middle
        // of a snore.
        assertTrue(village.runUntil(150_000) { scene.currentCmd is GrandpaBenchScene.SnoreSleepTask })
        val answers = village.answers(scene)
        // The scene itself is the message's sender.
        village.part.effectScheduler.post(EventBus.EventMessage("interaction_request", scene))
        assertEquals(listOf(1), answers)
        // Only the snore under way plays out; the rest of the nap is dropped.
        village.rain()
        // Four seconds is only long enough for the snore in progress to finish before the nap's
        // finish animation.
        assertTrue(village.runUntil(4_000) { scene.getTrackNames()[0] == "bench/bench_sleep_finish" })
    }

    @Test
    fun theDogIsPettedWhileHeSitsIdleButNotWhileHePlays() {
        // Stage 0, the nap, must let the dog's petting animation play; stage 1, the guitar, must
        // not.
        for ((stage, petted) in listOf(0 to true, 1 to false)) {
            val village = TestVillage().quiet()
            val grandpa = village.part.grandpaActor
            val dog = village.part.dogActor
            grandpa.runScript(GrandpaBenchScene(grandpa, stage, grandpa.behavior, 1))
            village.frames(5_000)
            val played = village.record(dog)
            // The dog runs a HouseActor owned by GRANDPA and must end within 60 s.
            assertTrue(village.runToEnd(dog, HouseActor(dog, HouseOwner.GRANDPA), 60_000))
            assertEquals(petted, "idle/new/petting_grandpa" in played, "$played")
        }
    }

    @Test
    fun aBarkWithoutADogIsRefused() {
        sit(0)
        // Posting dog_bark while he sits, with no dog involved, must throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { village.part.effectScheduler.post(EventBus.EventMessage("dog_bark")) }
    }
}
