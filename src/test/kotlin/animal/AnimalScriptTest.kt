/*
 * Checks how the dog's AnimalScript moves when run through Runner scripts. The tests cover the
 * blend from walk to run, turning round before a point behind, TurnTrack and the direction it
 * refuses, the turn while running, and the climbs that think plans from a tree. Direction 2 faces
 * right and 1 faces left, as in DirectionUtils. Most tests queue commands, run them to the end and
 * check the recorded animation names with the dog's final x and facing. The last test calls think
 * directly and inspects the commands it queued.
 */
package animal

import action.MoveAction
import action.PlayAnimAction
import action.PlayMotionAction
import action.ResetAction
import geom.Vec2
import level.LevelInfo.LevelType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testing.Runner
import testing.TestVillage

class AnimalScriptTest {
    private val village = TestVillage().quiet()
    private val dog = village.part.dogActor

    @Test
    fun switchFromWalkToRunPlaysTheBlendedTransition() {
        dog.worldX = 100f
        dog.worldZ = 700f
        val played = village.record(dog)
        val script = Runner(dog) {
            direction = 2
            addCmd(PlayAnimAction("walk"))
            addCmd(MoveAction(Vec2(200f, 700f)))
            addCmd(PlayAnimAction("run"))
            addCmd(MoveAction(Vec2(600f, 700f)))
            addCmd(ResetAction())
        }
        assertTrue(village.runToEnd(dog, script, 30_000))
        assertEquals(600f, dog.worldX, 0.01f)
        // The three names from the first walk frame on show that the run starts through walk_run.
        val fromWalk = played.indexOf("walk/0")
        assertEquals(listOf("walk/0", "run/walk_run", "run/0"), played.subList(fromWalk, fromWalk + 3))
    }

    @Test
    fun pointBehindIsReachedAfterTheTurn() {
        dog.worldX = 400f
        dog.worldZ = 700f
        val played = village.record(dog)
        val script = Runner(dog) {
            direction = 2
            addCmd(PlayAnimAction("walk"))
            // The point is 150 units to the left while the dog faces right, so walk/turn must play
            // before walk/0.
            addCmd(MoveAction(Vec2(250f, 700f)))
            addCmd(ResetAction())
        }
        assertTrue(village.runToEnd(dog, script, 30_000))
        // 1 is left: the turn changed the script's facing.
        assertEquals(1, script.direction)
        assertEquals(250f, dog.worldX, 0.01f)
        assertTrue(played.indexOf("walk/turn") in 0 until played.indexOf("walk/0"), "$played")
    }

    @Test
    fun turnTrackTurnsRoundAndRefusesOtherDirections() {
        val script = Runner(dog) {
            direction = 2
            addCmd(TurnTrack(1))
            addCmd(ResetAction())
        }
        assertTrue(village.runToEnd(dog, script, 10_000))
        assertEquals(1, script.direction)
        // 3 is UP in DirectionUtils, and TurnTrack throws for it.
        assertThrows(IllegalArgumentException::class.java) { script.TurnTrack(3) }
    }

    @Test
    fun turnWhileRunningPlaysTheRunTurnAndKeepsRunning() {
        val played = village.record(dog)
        val script = Runner(dog) {
            direction = 2
            addCmd(PlayAnimAction("run"))
            addCmd(TurnTrack(1))
            addCmd(ResetAction())
        }
        assertTrue(village.runToEnd(dog, script, 10_000))
        // After the turn the base animation is still run, and only the run variant of the turn
        // plays.
        assertEquals("run", script.getBaseAnim())
        assertTrue("run/turn" in played && "walk/turn" !in played, "$played")
    }

    @Test
    fun thinkClimbsOnlyWhereTheAnimalMayGo() {
        dog.worldX = 400f
        val script = object : AnimalScript("tree", dog, 0, LevelType.TREE) {
            init { direction = 2 }
            // Any move is allowed except one into the backyard.
            override fun canTransition(from: LevelType, to: LevelType) = to != LevelType.BACKYARD
            // Sixty calls to think fill the command list without running it.
            fun plan() = repeat(60) { think() }
        }
        script.plan()
        val climbs = script.commands.filterIsInstance<PlayMotionAction>().map { it.getName() }
        // Every climb queued from the tree must go down the tree, and there must be at least one.
        assertTrue(climbs.isNotEmpty() && climbs.all { "tree_down" in it }, "$climbs")
    }
}
