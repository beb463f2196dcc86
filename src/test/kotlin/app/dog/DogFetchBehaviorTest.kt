/*
 * Each test settles a village and puts the dog into its play state, which must leave a
 * DogFetchBehavior as its script. Then it posts fetch messages on the part's effect scheduler bus
 * and steps frames until the behavior reports idle. Results are checked as positions measured from
 * the village's path nodes, as the animations recorded on the body and head tracks, as the
 * behavior's attachments, and as a count of the events the behavior dispatches. That count lives
 * in a field shared by the helper that starts play and by the assertions.
 */
package app.dog

import app.grandpa.DogFetchScene
import behavior.Mood
import events.EventBus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testing.TestVillage

/** The dog's side of grandpa's fetch game, driven by the messages the game posts. */
class DogFetchBehaviorTest {
    private val village = TestVillage().settled()
    private val dog = village.part.dogActor
    private val bus = village.part.effectScheduler
    /**
     * Counts every event the behavior dispatches once play adds its listener; the tests expect
     * exactly one per game.
     */
    private var catches = 0


    /** The dog runs in for the game, as the game puts it (DogActor.STATE_PLAY), and takes the start message. */
    private fun play(startFlags: Int): DogFetchBehavior {
        dog.setState(DogActor.STATE_PLAY)
        val script = dog.script as DogFetchBehavior
        // The listener is added before the start message, so no event is missed.
        script.eventDispatcher.add { catches++ }
        post("dog_fetch_start", startFlags)
        return script
    }

    /** Posts the game's message and runs until the dog has done what it asks. */
    private fun post(name: String, value: Int = 0) {
        bus.post(EventBus.EventMessage(name, null, value))
        // The dog gets up to 60000 frames to finish what the message asks, and the test fails if
        // it does not.
        assertTrue(village.runUntil(60_000) { (dog.script as DogFetchBehavior).isIdle })
    }

    private fun assertAt(x: Float, z: Float) {
        assertEquals(x, dog.worldX, 0.01f)
        assertEquals(z, dog.worldZ, 0.01f)
    }

    @Test
    fun startSeatsTheDogByTheGameAndFinishLetsItUp() {
        val played = village.record(dog)
        val script = play(0)
        // Worked position: the dog sits at node 0's x, 30 further along z than the node.
        assertAt(village.node(0).x(), village.node(0).y() + 30f)
        assertTrue(dog.isSitting())
        assertEquals("idle/seat_start", played.last())
        assertTrue("stick" in script.getAttachments())
        // Posted without waiting, because the asserts that follow check that finish acts at once.
        bus.post(EventBus.EventMessage("dog_fetch_finish"))
        assertFalse(dog.isSitting())
        assertFalse("stick" in script.getAttachments())
    }

    @Test
    fun callIntoANewGameDoesNotEndIt() {
        play(1)
        val grandpa = village.part.grandpaActor
        val game = DogFetchScene(grandpa, Mood(grandpa.landscapeView!!), 0)
        grandpa.script = game
        // The dog still sits from a call whose game is gone; the new game calls it in.
        dog.setState(DogActor.STATE_PLAY)
        // The dog already sits from the earlier call, yet the new scene must not end up with
        // fetchActive set.
        assertFalse(game.fetchActive)
    }

    @Test
    fun jumpCatchesTheThrowOnceAndPutsTheStickDown() {
        val script = play(1)
        // Records track 2, where the head overlays play.
        val heads = village.record(dog, 2)
        bus.post(EventBus.EventMessage("dog_fetch_jump"))
        assertTrue(village.runUntil(5_000) { script.currentCmd is DogFetchBehavior.JumpEvent })
        // The catch is posted 500 frames into the jump, so it arrives mid-jump.
        village.frames(500)
        // The stick reaches the mouth mid-jump; the jump's own catch at its end does not count again.
        bus.post(EventBus.EventMessage("dog_fetch_catch"))
        assertEquals(1, catches)
        assertEquals(1f, dog.getHeadStickLevel())
        assertTrue(village.runUntil(60_000) { script.isIdle })
        // Still 1 after the jump has run to its end.
        assertEquals(1, catches)
        // The jump ends 90 left of node 1 and 27 further along z.
        assertAt(village.node(1).x() - 90f, village.node(1).y() + 27f)
        assertTrue("idle/tracks/head_stick" in heads, "$heads")
        assertEquals("idle/tracks/head_stick_down", heads.last())
        // The head stick level goes from 1 back to 0 once the stick is put down.
        assertEquals(0f, dog.getHeadStickLevel())
    }

    @Test
    fun throwOverWaitsForTailAndHeadThenFetchesTheStick() {
        val script = play(1)
        script.direction = 1
        script.playAnimation(1, "idle/tracks/tail_1", true)
        var overlaysAtTurn: List<String>? = null
        var farthest = Float.MAX_VALUE
        village.stage.ticker.onTick.add {
            farthest = minOf(farthest, dog.worldX)
            // Takes its snapshot only once, on the first frame the turn animation is on track 0.
            if (overlaysAtTurn == null && script.getTrackNames()[0] == "walk/old/turn_walk_run_walk") {
                overlaysAtTurn = listOf(1, 2).mapNotNull { script.tracks[it]?.animationName }
            }
        }
        val heads = village.record(dog, 2)
        // The value 50 sets how far past node 5 the dog goes: the smallest x seen must be node 5's
        // x minus 50.
        bus.post(EventBus.EventMessage("dog_fetch_throwover_start", null, 50))
        village.frames(700)
        // A head track still plays when the waits come: it is sped up and ends before the turn.
        script.playAnimation(2, "idle/tracks/head_barks", false)
        assertTrue(village.runUntil(60_000) { script.isIdle })
        // Both overlay tracks, tail and head, must be empty by the time the turn starts.
        assertEquals(emptyList<String>(), overlaysAtTurn)
        assertEquals(village.node(5).x() - 50f, farthest, 0.01f)
        // The stick must be raised, held and lowered in that order, with repeats folded by
        // distinct().
        assertEquals(listOf("idle/tracks/head_stick_up", "idle/tracks/head_stick", "idle/tracks/head_stick_down"), heads.filter { "stick" in it }.distinct())
        assertEquals(1, catches)
        assertAt(village.node(1).x() - 90f, village.node(1).y() + 27f)
    }

    @Test
    fun goToInitialGoesRoundByTheGameOnlyTheFirstTime() {
        val played = village.record(dog)
        play(1)
        var east = 0f
        village.stage.ticker.onTick.add { east = maxOf(east, dog.worldX) }
        post("dog_fetch_go_to_initial")
        // The first go-to-initial reaches node 1's x on its way.
        assertEquals(village.node(1).x(), east, 0.01f)
        assertAt(village.node(0).x(), village.node(0).y() + 30f)
        east = 0f
        post("dog_fetch_go_to_initial")
        // The second one stays within 1 of node 0's x, so it does not go round.
        assertTrue(east < village.node(0).x() + 1f, "$east")
        assertAt(village.node(0).x(), village.node(0).y() + 30f)
        assertEquals("idle/seat_start", played.last())
    }

    @Test
    fun sausageIsWalkedUpToSlowlyAndEaten() {
        val script = play(1)
        var alphaWhileEating = -1f
        var slowestWalk = 1f
        village.stage.ticker.onTick.add {
            if (script.getTrackNames()[0] == "walk/default") slowestWalk = minOf(slowestWalk, script.walkSpeed)
            if (script.currentCmd is DogFetchBehavior.EatSausageEvent) alphaWhileEating = sausageAlpha()
        }
        post("dog_fetch_sausage")
        // The slowest speed seen on walk/default must be exactly 0.5.
        assertEquals(0.5f, slowestWalk)
        // Eating ends at the sausage x limit past node 1, 27 further along z.
        assertAt(village.node(1).x() + DogFetchScene.POSITIONS.getSausageXLimit(), village.node(1).y() + 27f)
        assertEquals(1f, alphaWhileEating)
        assertEquals(0f, sausageAlpha())
    }

    /**
     * Index 3 of the sausage slot's color transform, which these tests treat as its alpha: 1 while
     * the sausage shows, 0 once it is eaten.
     */
    private fun sausageAlpha() = dog.spineObject.getSlotColorTransform("Dog_profile-sausage_1")[3]

    @Test
    fun petBringsTheDogUpToGrandpaWithItsHeadStill() {
        val grandpa = village.part.grandpaActor
        grandpa.worldX = village.node(1).x()
        grandpa.worldZ = village.node(1).y()
        // Grandpa is placed at node 1 with his own fetch scene before play, so the pet has him to
        // walk to.
        grandpa.script = DogFetchScene(grandpa, Mood(grandpa.landscapeView!!), 0)
        val script = play(1)
        val played = village.record(dog)
        var headStill = false
        village.stage.ticker.onTick.add {
            if (script.currentCmd is DogFetchBehavior.PetEvent) headStill = !dog.isHeadAllowed()
        }
        post("dog_fetch_pet")
        // After the pet message only these two body animations are recorded.
        assertEquals(listOf("walk/end", "idle/seat_start"), played)
        assertEquals(village.node(1).x() - 65f, dog.worldX, 5f)
        // The tolerances (5 in x, 1 in z) check only that the dog stops near 65 left of node 1 and
        // 1 along z.
        assertEquals(village.node(1).y() + 1f, dog.worldZ, 1f)
        assertTrue(headStill)
        // Head motion is turned off during the PetEvent and turned back on when the pet ends.
        assertTrue(dog.isHeadAllowed())
    }
}
