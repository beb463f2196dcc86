/*
 * Tests for GrandpaFishing in summer and GrandpaWinterFishingScene in winter. The catches helper
 * watches track 0 and the skeleton's fish or garbage slot to check that each catch shows a fitting
 * item. askWhileAsleep runs a scene until he dozes, posts an interaction_request from a Requester
 * on the dog, and returns his answers and the animations played after it. Requests made while he
 * is awake, or with no sender, must throw.
 */
package app.grandpa

import app.character.ScriptBase
import app.pet.idle.InteractionRequester
import events.EventBus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import scripting.Script
import stage.Actor
import testing.TestVillage

class GrandpaFishingTest {
    /** A pet's script asking for company. */
    private class Requester(actor: Actor) : ScriptBase("requester", actor, 0), InteractionRequester

    private val summer = TestVillage().quiet()

    /**
     * Posts interaction_request with the given sender, or with null, the way a pet's script would.
     */
    private fun TestVillage.request(sender: ScriptBase?) = part.effectScheduler.post(EventBus.EventMessage("interaction_request", sender))

    /** What each catch animation showed in its slot: the fish or the junk. */
    private fun TestVillage.catches(fish: String, junk: String) = HashSet<Pair<String, String?>>().also { seen ->
        stage.ticker.onTick.add {
            val anim = part.grandpaActor.spineObject.getState().getCurrent(0)?.animationName ?: ""
            // The slot is fish when the animation ends with the fish name, and garbage for
            // anything else.
            val slot = if (anim.endsWith(fish)) "fish" else "garbage"
            // Animations matching neither name are ignored. Each pair records an animation and the
            // attachment its slot held at that moment.
            if (anim.endsWith(fish) || anim.contains(junk)) seen += anim to part.grandpaActor.spineObject.getSkeleton().getAttachment(slot)
        }
    }

    private fun assertCatches(catches: Set<Pair<String, String?>>, fishes: List<String>) {
        assertTrue(catches.isNotEmpty())
        for ((anim, item) in catches) {
            // A success animation may show any of the given fishes, a cola animation only cola,
            // and any other junk animation one of junkItems.
            val expected = if (anim.endsWith("success")) fishes else if (anim.endsWith("cola")) listOf("cola") else GrandpaFishing.junkItems
            assertTrue(item in expected, "$anim showed $item")
        }
    }

    /** Runs the scene until he sleeps, asks him for company, and runs it to the end. */
    private fun TestVillage.askWhileAsleep(scene: Script, sleep: String): Pair<List<Int>, List<String>> {
        val grandpa = part.grandpaActor
        grandpa.runScript(scene)
        // Waits up to 170 s for track 0 to reach the sleep animation.
        assertTrue(runUntil(170_000) { (scene as ScriptBase).getTrackNames()[0] == sleep })
        // The answers and the recording both start after he has fallen asleep, so they hold only
        // what follows the request.
        val answers = answers()
        val played = record(grandpa)
        request(Requester(part.dogActor))
        assertTrue(runUntil(200_000) { !scene.isRunning })
        return answers to played
    }

    @Test
    fun heFishesTillTimeIsUpCatchingFishAndJunk() {
        val grandpa = summer.part.grandpaActor
        val played = summer.record(grandpa)
        val catches = summer.catches("fishing_success", "fishing_fail")
        var told = false
        // told latches once the fishing effect has run at any tick.
        summer.stage.ticker.onTick.add { told = told || summer.part.effectScheduler.isRunning("fishing") }
        val scene = GrandpaFishing(grandpa, 0)
        assertTrue(summer.runToEnd(grandpa, scene))
        assertCourse(scene, played, "fishing_start", "fishing_finish")
        // The summer list is fishNames; the winter test checks against FISH_TYPES.
        assertCatches(catches, GrandpaFishing.fishNames)
        // The pets learn from the bus that he fishes, and that he has stopped.
        assertTrue(told)
        assertFalse(summer.part.effectScheduler.isRunning("fishing"))
    }

    @Test
    fun inWinterHeDrillsAHoleInTheIceAndFishesThere() {
        val winter = TestVillage("winter").quiet()
        val grandpa = winter.part.grandpaActor
        val played = winter.record(grandpa)
        val catches = winter.catches("winter_fishing/success", "winter_fishing/fail")
        // In winter startFishing gives the ice-fishing scene, as the cast requires.
        grandpa.startFishing(1)
        val scene = grandpa.script as GrandpaWinterFishingScene
        assertTrue(winter.runUntil(300_000) { !scene.isRunning })
        // It must end finished, not cancelled, and with him going back in.
        assertTrue(scene.isFinished && !scene.isCancelled && played.last().contains("home_in"))
        val opening = arrayOf("winter_fishing/start", "winter_fishing/drill_hole", "winter_fishing/start_2")
        assertTrue(played.hasInOrder(*opening, "winter_fishing/finish"), "$played")
        assertCatches(catches, GrandpaFishing.FISH_TYPES)
    }

    @Test
    fun aRequestWhileHeDozesIsAnsweredAndHeSleepsOn() {
        val (answers, played) = summer.askWhileAsleep(GrandpaFishing(summer.part.grandpaActor, 1), "fishing_sleep_idle")
        assertEquals(listOf(1), answers)
        // Up to the finish only the sleep animation plays, so the request does not wake him.
        assertEquals(setOf("fishing_sleep_idle"), played.takeWhile { it != "fishing_finish" }.toSet())
        val winter = TestVillage("winter").quiet()
        val sleep = "winter_fishing/sleep/default"
        val (iceAnswers, icePlayed) = winter.askWhileAsleep(GrandpaWinterFishingScene(winter.part.grandpaActor, 1), sleep)
        // In winter more than one answer may come, but each must be 1.
        assertTrue(iceAnswers.isNotEmpty() && iceAnswers.all { it == 1 }, "$iceAnswers")
        assertEquals(setOf(sleep), icePlayed.takeWhile { it != "winter_fishing/finish" }.toSet())
    }

    @Test
    fun aRequestWhileHeIsAwakeOrFromNoOneIsRefused() {
        summer.part.grandpaActor.runScript(GrandpaFishing(summer.part.grandpaActor, 1))
        // Just started, he is awake, so the request must throw.
        assertThrows(IllegalStateException::class.java) { summer.request(Requester(summer.part.dogActor)) }
        val winter = TestVillage("winter").quiet()
        winter.part.grandpaActor.runScript(GrandpaWinterFishingScene(winter.part.grandpaActor, 1))
        // A request with no sender must throw as well.
        assertThrows(IllegalStateException::class.java) { winter.request(null) }
    }
}
