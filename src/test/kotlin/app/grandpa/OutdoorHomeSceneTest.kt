/*
 * Runs grandpa's at-home scenes in a quiet test village. It checks the animation names played by
 * him, the door and other props, whether each scene finishes or keeps running, and the skin and
 * body alpha he ends with. It also checks how rain changes his course. Each test instance shares
 * one village. rainWhen starts a scene only if it is not already running, waits for a condition
 * and posts the rain message. It then requires the scene to finish with grandpa hidden.
 */
package app.grandpa

import anim.PetAnims
import events.EventBus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stage.Actor
import testing.TestVillage

/** Grandpa's scenes at home: out of the door, their own course, and back in, where they end. */
class OutdoorHomeSceneTest {
    private val village = TestVillage().quiet()
    private val grandpa = village.part.grandpaActor
    /**
     * Looked up by name in the part's container. The cast fails if that child is missing or is not
     * an Actor.
     */
    private val door = child("door_spn")

    private fun child(name: String) = village.part.getContainer().getChildByName(name) as Actor

    /** The alpha the scene gave the bare body's colour slots. */
    private fun bodyAlpha() = grandpa.spineObject.getSlotColorTransform(PetAnims.colorSlotNames[0])[3]

    /** Runs the scene until the condition holds, then lets it rain; returns what he plays from then on. */
    private fun rainWhen(scene: OutdoorHomeScene, condition: () -> Boolean): List<String> {
        // Scenes the test has already started, such as the shaman scene, are not started a second
        // time.
        if (!scene.isRunning) grandpa.runScript(scene)
        assertTrue(village.runUntil(300_000, condition))
        val played = village.record(grandpa)
        // Posts an EventMessage directly to the effect scheduler, where TestVillage.rain posts an
        // Entry.
        village.part.effectScheduler.post(EventBus.EventMessage("rain"))
        assertTrue(village.runUntil(300_000) { !scene.isRunning })
        // Rain must end the scene normally, with isFinished true and grandpa invisible.
        assertTrue(scene.isFinished && !grandpa.isVisible)
        return played
    }

    @Test
    fun testbedGoesOutAndBackInThroughTheDoorWithThePigScene() {
        val played = village.record(grandpa)
        val doorPlayed = village.record(door)
        val pigView = child("pet_view")
        val scene = TestbedScene(grandpa, grandpa.behavior, 0)
        grandpa.runScript(scene)
        // The pig view must appear within ten seconds, and its first animation must be one of the
        // open_door ones.
        assertTrue(village.runUntil(10_000) { pigView.isVisible })
        assertTrue(pigView.spineObject.getState().getCurrent(0).animationName.startsWith("scene/open_door"))
        assertTrue(village.runUntil(20_000) { !scene.isRunning })
        // He turns to the door at once (the testbed ignores direction): no rotation between.
        assertEquals(listOf("home_out/plain", "home_in/home_in_scene_pig"), played)
        // The door opens for him to go out, then for the pig scene, then goes back to idle.
        assertEquals(listOf("open_home_out", "open_scene_pig2", "idle"), doorPlayed)
        assertTrue(scene.isFinished && !grandpa.isVisible && !pigView.isVisible)
        // The everyday skin hides the bare body's colours.
        assertEquals("normal", grandpa.spineObject.getSkeleton().getSkin())
        assertEquals(0f, bodyAlpha())
    }

    @Test
    fun singleAnimationScenePlaysItOnceAndEnds() {
        val played = village.record(grandpa)
        val scene = GrandpaSingleAnimationScene(grandpa, "stretch", 0)
        assertTrue(village.runToEnd(grandpa, scene, 5_000))
        assertEquals(listOf("stretch"), played)
        // A short elapsed time together with the one-name list shows that the scene adds nothing
        // around the animation.
        assertTrue(scene.isFinished && scene.elapsedTime < 1.5f)
    }

    @Test
    fun wellSceneDrawsWaterWithTheWellAndCarriesItHome() {
        val played = village.record(grandpa)
        val well = child("well_spn")
        val wellPlayed = village.record(well)
        val doorPlayed = village.record(door)
        val scene = WellScene(grandpa)
        grandpa.runScript(scene)
        // Half a second of frames lets both tracks advance before their times are compared.
        village.frames(500)
        // The well's animation keeps time with his.
        assertEquals(grandpa.spineObject.getState().getCurrent(0).trackTime, well.spineObject.getState().getCurrent(0).trackTime)
        assertTrue(village.runUntil(60_000) { !scene.isRunning })
        assertEquals(listOf("well/take_water", "well/diagonal_walk_from_45", "well/diagonal_walk_45", "well/home_in_45"), played)
        assertEquals(listOf("animation"), wellPlayed)
        assertEquals(listOf("open_home_in_well", "idle"), doorPlayed)
        assertTrue(scene.isFinished && !grandpa.isVisible)
        // Asking the well scene for a home-out animation with false throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { scene.getHomeOutAnimation(false) }
    }

    @Test
    fun wanderGoesOutStretchesWandersWithPausesAndGoesHome() {
        grandpa.behavior.setEnergy(0.5f)
        val played = village.record(grandpa)
        val doorPlayed = village.record(door)
        val scene = WanderScene(grandpa, grandpa.behavior)
        assertTrue(village.runToEnd(grandpa, scene))
        assertEquals(listOf("home_out/plain", "stretch"), played.take(2))
        assertTrue(played.any { it.startsWith("mini_scene/") } && played.any { it.startsWith("walk/") }, "$played")
        assertTrue(played.last().startsWith("home_in/"))
        assertTrue(scene.elapsedTime > 90f)
        assertEquals(listOf("open_home_out", "idle"), doorPlayed.take(2))
        // The third door animation is another opening, for his return.
        assertTrue(doorPlayed[2].startsWith("open_"))
    }

    @Test
    fun rainSendsTheWandererHomeUnderHisUmbrella() {
        val scene = WanderScene(grandpa, grandpa.behavior)
        val played = rainWhen(scene) { scene.getTrackNames()[0].startsWith("mini_scene/") }
        // end_left must come before start_left, and other names may come between them.
        assertTrue(played.hasInOrder("umbrella/end_left", "umbrella/start_left"), "$played")
        assertTrue(played.last().startsWith("home_in/"))
        // drop(1) skips the mini scene that was on track when the rain came, and no mini scene may
        // start after it.
        assertFalse(played.drop(1).any { it.startsWith("mini_scene/") }, "$played")
    }

    @Test
    fun walkAroundTheHouseWavesAndGoesRoundTheHouseAgainAndAgain() {
        val scene = WalkAroundHouseScene(grandpa)
        val commands = ArrayList<String>()
        grandpa.runScript(scene)
        assertTrue(village.runUntil(300_000) {
            // Adds a command name only when it differs from the last one recorded, so the list
            // reads as the sequence of commands.
            scene.currentCmd?.getName()?.let { if (commands.lastOrNull() != it) commands.add(it) }
            // Stops once node 9 has been the target twice, which is one full circuit plus the
            // start of the next.
            commands.count { it == "move(dst=9, MOVE)" } == 2
        })
        val circuit = listOf(9, 12, 14, 15, 10, 11, 13, 20, 3, 2).map { "move(dst=$it, MOVE)" }
        assertEquals(listOf("wave(left)") + circuit + circuit.first(), commands)
        assertTrue(scene.isRunning)
    }

    @Test
    fun shamanDancesWithHisDrumAndGoesHome() {
        val played = village.record(grandpa)
        val scene = ShamanScene(grandpa, grandpa.behavior)
        grandpa.runScript(scene)
        // The drum attachment is present right after runScript, before any frame has run.
        assertTrue(scene.getAttachments().containsKey("buben"))
        assertTrue(village.runUntil(120_000) { !scene.isRunning })
        assertTrue(played.hasInOrder("home_out/plain", "schaman/start", "schaman/idle", "schaman/dance", "schaman/finish"), "$played")
        assertTrue(played.last().startsWith("home_in/"))
        // Without rain the dance ends with no jump for joy.
        assertFalse("joy/joy_jump" in played)
    }

    @Test
    fun rainDuringTheDanceEndsItWithAJumpForJoy() {
        val scene = ShamanScene(grandpa, grandpa.behavior)
        val happiness = grandpa.behavior.getHappiness()
        // Rain while he walks to his place is not his to answer.
        grandpa.runScript(scene)
        village.part.effectScheduler.post(EventBus.EventMessage("rain"))
        assertEquals(happiness, grandpa.behavior.getHappiness())
        // rainWhen finds the scene already running, so it only waits for the dance and then posts
        // rain again.
        val played = rainWhen(scene) { scene.getTrackNames()[0] == "schaman/dance" }
        assertTrue(played.hasInOrder("schaman/finish", "joy/joy_jump"), "$played")
        assertTrue(played.last().startsWith("home_in/"))
        // Rain during the dance adds 0.5 to happiness, capped at 1. For example, 0.3 becomes 0.8
        // and 0.7 becomes 1.
        assertEquals(minOf(1f, happiness + 0.5f), grandpa.behavior.getHappiness())
    }

    @Test
    fun iceSkatingInSportClothesUntilTheTimeIsUp() {
        val played = village.record(grandpa)
        val scene = GrandpaIceSkating(grandpa, grandpa.behavior)
        grandpa.runScript(scene)
        // 100 ms of frames, so the scene has changed the skin before it is read.
        village.frames(100)
        assertEquals("sport2", grandpa.spineObject.getSkeleton().getSkin())
        // In the sport skin the bare body's colour slots show at alpha 1, unlike the 0 of the
        // everyday skin.
        assertEquals(1f, bodyAlpha())
        assertTrue(village.runUntil(300_000) { !scene.isRunning })
        assertTrue(played.hasInOrder("home_out/plain", "skates/start", "skates/finish"), "$played")
        // Takes the animations strictly between the first start and the first finish, and each one
        // must be a skating move.
        val skating = played.subList(played.indexOf("skates/start") + 1, played.indexOf("skates/finish"))
        assertTrue(skating.isNotEmpty() && skating.all { it in listOf("skates/skating", "skates/skating2", "skates/toe_loop", "skates/lastochka") })
        assertTrue(played.last().startsWith("home_in/") && scene.elapsedTime > 180f)
    }

    @Test
    fun basketGathererPlucksMushroomsUntilTheTimeIsUp() {
        val played = village.record(grandpa)
        val scene = GrandpaBasketActor(grandpa, grandpa.behavior)
        grandpa.runScript(scene)
        assertTrue(scene.getAttachments().containsKey("basket"))
        assertTrue(village.runUntil(300_000) { !scene.isRunning })
        assertEquals("home_out/plain", played.first())
        assertTrue(played.any { it.startsWith("pluck_the_mushroom/") })
        assertTrue(played.last().startsWith("home_in/") && scene.elapsedTime > 120f)
        assertFalse(scene.getAttachments().containsKey("basket"))
    }

    @Test
    fun rainMakesTheGathererRunHome() {
        val scene = GrandpaBasketActor(grandpa, grandpa.behavior)
        val played = rainWhen(scene) { scene.getTrackNames()[0].startsWith("pluck_the_mushroom/") }
        // Index of the first run animation after the rain. From there on, neither plucking nor
        // walking may come back.
        val running = played.indexOfFirst { it.startsWith("run/") }
        assertTrue(running >= 0, "$played")
        assertFalse(played.drop(running).any { it.startsWith("pluck_the_mushroom/") || it.startsWith("walk/") }, "$played")
        // Less than 120 seconds have elapsed, while the undisturbed gatherer passes 120, which
        // shows that the rain cut the visit short.
        assertTrue(played.last().startsWith("home_in/") && scene.elapsedTime < 120f)
    }

    @Test
    fun benchSitterFeedsTheChickensFirstAndGetsUpWhenTheTimeIsUp() {
        val played = village.record(grandpa)
        val scene = GrandpaBenchActor(grandpa, grandpa.behavior)
        assertTrue(village.runToEnd(grandpa, scene))
        // The first bench_sit is him sitting down and the last is him getting up. Everything
        // between must be a bench idle, starting with feeding the chickens.
        val sit = played.indexOf("bench/bench_sit")
        assertEquals("bench/bench_idle_feed_chicken", played[sit + 1])
        val getUp = played.lastIndexOf("bench/bench_sit")
        assertTrue(getUp > sit + 1 && played.subList(sit + 1, getUp).all { it.startsWith("bench/bench_idle_") }, "$played")
        assertTrue(played.last().startsWith("home_in/") && scene.elapsedTime > 120f)
    }

    @Test
    fun rainMakesTheBenchSitterGetUpAndRunHome() {
        val scene = GrandpaBenchActor(grandpa, grandpa.behavior)
        val played = rainWhen(scene) { scene.getTrackNames()[0] == "bench/bench_idle_feed_chicken" }
        // The feeding he is at ends, then he gets up: the sitting down played backwards.
        assertTrue(played.hasInOrder("bench/bench_idle_feed_chicken", "bench/bench_sit", "run/0"), "$played")
        // Only the feeding already under way counts, and no further idle begins after the rain.
        assertEquals(1, played.count { it.startsWith("bench/bench_idle_") })
        assertTrue(played.last().startsWith("home_in/") && scene.elapsedTime < 120f)
    }
}
