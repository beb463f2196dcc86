/*
 * Checks how a cat script queues a tree visit through ActionCmd. The spot beside node 18 is
 * reached by the step each test gives, the tree behaviour plays there, and a MoveAction may
 * follow. JUnit builds a fresh instance for each test, so every test gets a new quiet village with
 * the cat at x 1250, z 1150 and its animations recorded. The first two tests post the fishing
 * event before the visit. The third does not, and expects the cat to stay put.
 */
package action

import app.character.SpotSpec
import app.pet.idle.CatScript
import app.pet.idle.TreeScript
import events.EventBus.EventMessage
import geom.Vec2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stage.Actor
import testing.TestVillage

class ActionCmdTest {
    /** A cat script that goes to the tree's spot, reached by the step given, and after its behaviour there walks on to then. */
    private class Visit(cat: Actor, private val gait: Int, private val then: Vec2? = null) : CatScript(cat) {
        override fun doStart() {
            // The tree script gets one step of the given gait, so the gait decides how the cat
            // goes to the spot.
            addCmd(ActionCmd(TreeScript(this).apply { setSteps(arrayOf(SpotSpec.Step(gait))) }))
            // The walk on is queued only when a point is given.
            then?.let { addCmd(MoveAction(it)) }
        }
    }

    private val village = TestVillage().quiet()
    private val cat = village.part.catActor
    private val played = village.record(cat)
    /**
     * The spot is 10 units to the left of node 18.
     */
    private val spot = village.node(18).add(Vec2(-10f, 0f))

    init {
        cat.worldX = 1250f
        cat.worldZ = 1150f
        village.clearFishing()
    }

    /**
     * Posts the fishing event with 0 and true, as the two tests that expect the tree behaviour
     * need.
     */
    private fun fishing() = village.part.scenes().post(EventMessage("fishing", null, 0, true))

    @Test
    fun aSpotReachedByRunningIsRunToThenTheBehaviourPlaysThereAndTheWalkGoesOn() {
        fishing()
        // 300 units past the spot to the left, so the cat must turn after the behaviour.
        val on = spot.add(Vec2(-300f, 0f))
        val visit = Visit(cat, SpotSpec.RUN, on)
        cat.runScript(visit)
        assertTrue(village.runUntil(60_000) { "scene/tree/up" in played })
        assertEquals(spot.x(), cat.worldX, 0.5f)
        // Only the animations before the behaviour count: a run with no walk shows the cat ran all
        // the way there.
        val there = played.subList(0, played.indexOf("scene/tree/up"))
        assertTrue("run/0" in there && "walk/0" !in there, "$played")
        assertTrue(village.runUntil(60_000) { !visit.isRunning })
        // The tree's spot faces right, so it turns round to walk on to the left.
        assertEquals(listOf("scene/tree/down", "walk/turn", "walk/0"), played.takeLast(3))
        assertEquals(on.x(), cat.worldX, 0.01f)
    }

    @Test
    fun aStrollStopsHalfwayAWhile() {
        fishing()
        // The midpoint averages the cat's start and the spot in both coordinates.
        val halfway = Vec2(cat.worldX, cat.worldZ).add(spot).mul(0.5f)
        cat.runScript(Visit(cat, SpotSpec.STROLL))
        assertTrue(village.runUntil(30_000) { cat.worldX == halfway.x() && cat.worldZ == halfway.y() })
        // The cat must still stand at the midpoint after 1400 frames.
        village.frames(1400)
        assertEquals(halfway.x(), cat.worldX)
        assertTrue(village.runUntil(60_000) { "scene/tree/up" in played })
    }

    @Test
    fun aSpotWhoseRuleFailsIsSkipped() {
        // Without the fishing event, the cat keeps x 1250 and plays neither tree nor walk
        // animations.
        assertTrue(village.runToEnd(cat, Visit(cat, SpotSpec.WALK), 100))
        assertEquals(1250f, cat.worldX)
        assertFalse(played.any { it.startsWith("scene/tree/") || it.startsWith("walk/0") })
    }
}
