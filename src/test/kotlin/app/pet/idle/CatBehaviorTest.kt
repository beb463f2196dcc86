/*
 * Runs the cat's idle behaviours in a quiet test village and checks the animations played, the
 * final pose and the cat's position. Idle, sit and lie are rerun until every named animation has
 * come up. Walk and the walk-run shuttle are checked against path nodes, and yawn and bird
 * catching are checked mid-run at their spots.
 */
package app.pet.idle

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import scripting.Script
import testing.TestVillage

class CatBehaviorTest {
    private val village = TestVillage().quiet()
    private val cat = village.part.catActor
    /**
     * One recording for the whole test, so names collect across every rerun of a behaviour.
     */
    private val played = village.record(cat)

    /** Runs the behaviour made anew until the cat has played all the animations named; it stays where it is. */
    private fun runUntilPlayed(vararg names: String, behavior: () -> Script) {
        val x = cat.worldX
        var runs = 0
        while (!played.containsAll(names.toList())) {
            // Fails after 300 reruns and prints the list, so a behaviour that never plays a name
            // cannot loop forever.
            assertTrue(runs++ < 300, "$played")
            assertTrue(village.runToEnd(cat, behavior()))
        }
        assertEquals(x, cat.worldX)
    }


    @Test
    fun idleLooksAroundAndSniffsAndEndsInThePoseItBeganIn() {
        runUntilPlayed("walk/tracks/look_around", "walk/tracks/sniff") { IdleBehavior(cat) }
        assertEquals(Pose.STAND, cat.pose)
    }

    @Test
    fun sitSitsDownLicksAndGetsUpAgain() {
        runUntilPlayed("sit/lick_front_loop", "sit/lick_back_loop") { SitBehavior(cat) }
        assertEquals("sit/start", played.first())
        assertEquals(Pose.STAND, cat.pose)
    }

    @Test
    fun lieLiesDownThroughSittingAndAsksToBeScratchedOnItsBack() {
        runUntilPlayed("lie/back/asking_scratch") { LieBehavior(cat) }
        assertEquals(listOf("sit/start", "lie/rest/sit_to_rest"), played.take(2))
        assertTrue(played.indexOf("lie/back/rest_to_back") in 0 until played.indexOf("lie/back/asking_scratch"))
    }

    @Test
    fun walkGoesOnToATargetAheadInItsFacingEvenWithRestsOnTheWay() {
        cat.worldX = 1100f
        cat.worldZ = 1150f
        cat.direction = 1
        var furthest = cat.worldX
        village.stage.ticker.onTick.add { furthest = maxOf(furthest, cat.worldX) }
        // Starting from x 1100 and z 1150, the cat must end at x 150 and z 1100. furthest staying
        // at 1100 shows it never moves right of its start, and it still faces 1 at the end.
        val walk = WalkBehavior(cat, 150f, 1100f)
        cat.runScript(walk)
        assertEquals(1, walk.direction)
        assertTrue(village.runUntil(600_000) { !walk.isRunning })
        assertEquals(150f, cat.worldX, 0.01f)
        assertEquals(1100f, cat.worldZ, 0.01f)
        assertEquals(1100f, furthest, 0.01f)
        assertEquals(1, cat.direction)
        assertTrue("walk/0" in played)
    }

    @Test
    fun walkRunShuttlesWalkingThenRunningBetweenItsTwoNodes() {
        cat.startTest()
        // Compares floats exactly with node 1's x and y, so the cat must stop on the node itself.
        assertTrue(village.runUntil(30_000) { village.node(1).x() == cat.worldX && village.node(1).y() == cat.worldZ })
        val walk = played.indexOf("walk/0")
        assertEquals(listOf("walk/0", "run/walk_run", "run/0"), played.subList(walk, walk + 3))
        // The second stop is 50 units left of node 1, after the change from running to walking.
        assertTrue(village.runUntil(30_000) { village.node(1).x() - 50f == cat.worldX && "run/run_walk" in played })
        assertTrue(cat.script is WalkRunScript)
    }

    @Test
    fun yawnYawnsOnBesideTheHouseFacingRight() {
        val yawn = YawnBehavior(cat)
        cat.direction = 2
        cat.runScript(yawn)
        village.frames(3500)
        assertTrue(yawn.isRunning)
        // Leaves out walk/default and requires three yawns within 3.5 seconds while the script is
        // still running.
        assertEquals(List(3) { "idle/yawns_in_profile" }, played.filter { it != "walk/default" })
        assertEquals(village.node(23).x() - 100f, cat.worldX)
        assertEquals(village.node(23).y() + 300f, cat.worldZ)
        assertEquals(1, cat.direction)
    }

    @Test
    fun catchBirdCatchesItUpInTheTreeAndStaysThere() {
        val catchBird = CatchBirdBehavior(cat)
        cat.runScript(catchBird)
        village.frames(3000)
        assertTrue(catchBird.isRunning && cat.isVisible)
        assertEquals(listOf("scene/tree/up_catch_bird"), played)
        // Up in the tree the cat stands 120 units left of node 8 at its depth, having started
        // facing 1 and now facing 2.
        assertEquals(village.node(8).x() - 120f, cat.worldX)
        assertEquals(village.node(8).y(), cat.worldZ)
        assertEquals(2, cat.direction)
    }
}
