/*
 * Checks TurnableCharacter through Walker, a character whose doStart runs the commands each test
 * passes in. The tests cover queued actions ending as their animations finish, walks into the
 * diagonal and behind, refused turns, and hand tracks that follow the body animation. They also
 * cover a flip toward an empty animation name and items that change hands when he turns. Each test
 * gets a fresh quiet village with grandpa as the actor. The tests check recorded animation names,
 * positions, the spine state or attachment slots and tints.
 */
package app.character

import action.AnimationAction
import action.MoveAction
import action.ResetAction
import geom.Vec2
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stage.Actor
import testing.TestVillage
import util.DirectionUtils

class TurnableCharacterTest {
    /** A character whose setup queues the commands it is given. */
    private class Walker(actor: Actor, private val setup: Walker.() -> Unit) : TurnableCharacter("walker", actor, 0) {
        /**
         * Every entry gives the same pair; onHomeIn plays its first name on track 0.
         */
        override fun getHomeInAnimation(entry: Int) = Pair("home_in/default", "open_home_in")

        override fun getHomeOutAnimation(keepTrack: Boolean) = Pair("home_out/default", "open_home_out")

        override fun onHomeIn(suppressScale: Boolean) {
            playAnimation(0, getHomeInAnimation().first, false)
        }

        override fun doStart() = setup()

        /**
         * Exposes TurnState, so a test can check which directions it refuses.
         */
        fun turn(direction: Int) = TurnState(direction)

        /**
         * Exposes onAnimDone with true, so a test can wait for the callback after a flip.
         */
        fun flip(next: String, then: () -> Unit) = onAnimDone(true, next, then)
    }

    private val village = TestVillage().quiet()
    private val grandpa = village.part.grandpaActor

    @Test
    fun queuedActionsRunToTheEndAsTheirAnimationsComplete() {
        val played = village.record(grandpa)
        val script = Walker(grandpa) {
            addCmd(AnimationAction("stretch"))
            addCmd(AnimationAction("wave"))
            addCmd(ResetAction())
        }
        grandpa.runScript(script)
        // After 1500 frames the two animations have not both ended, so the script must still run.
        village.frames(1500)
        assertTrue(script.isRunning)
        assertTrue(village.runUntil(2000) { !script.isRunning })
        assertEquals(listOf("stretch", "wave"), played)
        // Finished without being cancelled: the queue ran dry by itself.
        assertTrue(script.isFinished && !script.isCancelled)
    }

    @Test
    fun walkReachesItsPointThroughTheDiagonalTransition() {
        grandpa.worldX = 100f
        grandpa.worldZ = 800f
        val played = village.record(grandpa)
        // The point lies 45 degrees away into the scene, to the right.
        val script = Walker(grandpa) {
            direction = 2
            // From x 100, z 800 to x 300, z 1000 is 200 units in each axis, which gives the 45
            // degree diagonal.
            addCmd(MoveAction(Vec2(300f, 1000f)))
            addCmd(ResetAction())
        }
        assertTrue(village.runToEnd(grandpa, script, 30_000))
        assertEquals(300f, grandpa.worldX, 0.01f)
        assertEquals(1000f, grandpa.worldZ, 0.01f)
        // He stood in his default walk pose, and turns into the diagonal through its transition.
        assertEquals(listOf("walk/0", "walk/0_to_45", "walk/45"), played.take(3))
    }

    @Test
    fun walkBehindTurnsRoundFirst() {
        grandpa.worldX = 500f
        grandpa.worldZ = 800f
        val played = village.record(grandpa)
        val script = Walker(grandpa) {
            direction = 2
            // The point is 200 units to the left while he faces right, so he rotates before
            // walking.
            addCmd(MoveAction(Vec2(300f, 800f)))
            addCmd(ResetAction())
        }
        assertTrue(village.runToEnd(grandpa, script, 30_000))
        assertEquals(1, script.direction)
        assertEquals(listOf("walk/0", "rotation/0"), played.take(2))
        assertEquals(300f, grandpa.worldX, 0.01f)
    }

    @Test
    fun turnToAnotherDirectionThanLeftOrRightIsRefused() {
        val script = Walker(grandpa) {}
        // 3 is UP and 0 is no direction, and TurnState throws for both.
        assertThrows(IllegalArgumentException::class.java) { script.turn(3) }
        assertThrows(IllegalArgumentException::class.java) { script.turn(0) }
    }

    @Test
    fun queuedBodyAnimationStartsTheTracksOfBothHands() {
        val script = Walker(grandpa) {}
        // The items go into hands 0 and 1 with no actor of their own, so only the hand tracks are
        // checked.
        script.attachItemToHand(0, 1, "cup", null, 0f, 1f)
        script.attachItemToHand(1, 1, "pipe", null, 0f, 1f)
        script.playAnimation(0, "walk/0", true)
        // The fourth argument true queues walk/45 after walk/0. After it, tracks 1 and 2 must show
        // the lowered-hand animations of the 45 degree pose.
        script.playAnimation(0, "walk/45", true, true)
        village.frames(1500)
        val state = grandpa.spineObject.getState()
        assertEquals("tracks/hand/45/hand_lowered_left", state.getCurrent(1)?.animationName)
        assertEquals("tracks/hand/45/hand_lowered_right", state.getCurrent(2)?.animationName)
    }

    @Test
    fun flipTowardAnAnimationThatPlaysNoEntryStillEnds() {
        val script = Walker(grandpa) {}
        script.playAnimation(0, "walk/0", true)
        var done = false
        // With an empty animation name the flip must still call back within the 3000 runUntil is
        // given.
        script.flip("") { done = true }
        assertTrue(village.runUntil(3000) { done })
    }

    @Test
    fun itemsInBothHandsChangeHandsAsHeTurns() {
        val cup = Actor(grandpa.landscapeView).apply { name = "cup" }
        val pipe = Actor(grandpa.landscapeView).apply { name = "pipe" }
        val script = Walker(grandpa) {}
        script.attachItemToHand(0, 1, "cup", cup, 0f, 1f)
        script.attachItemToHand(1, 1, "pipe", pipe, 0f, 1f)
        // Turning to the opposite side swaps the hands, so the cup must end on the object_r slot.
        script.changeDirection(DirectionUtils.flip(script.direction))
        village.frames(100)
        // The skeletons on his slots take his colours.
        val tint = floatArrayOf(0.5f, 0.5f, 0.5f, 1f, 0f, 0f, 0f, 0f)
        grandpa.spineObject.setColorTransform(tint)
        grandpa.spineObject.applyColorTransform()
        assertEquals("object_r", script.getAttachments()["cup"]?.slot)
        // Each item's skeleton must carry exactly the tint set on grandpa's body.
        for (item in listOf(cup, pipe)) assertArrayEquals(tint, item.spineObject.colorTransform, item.name)
    }
}
