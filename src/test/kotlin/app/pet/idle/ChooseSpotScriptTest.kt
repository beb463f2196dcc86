package app.pet.idle

import app.grandpa.GrandpaFishing
import events.EventBus.EventMessage
import level.LevelInfo.LevelType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import scripting.Script
import testing.TestVillage
import time.Clock
import kotlin.reflect.KClass

class ChooseSpotScriptTest {
    private val village = TestVillage().quiet()
    private val cat = village.part.catActor
    private val milk = village.part.milkState
    private val played = village.record(cat)

    init {
        village.clearFishing()
    }

    /**
     * Posts the named scene as running, so the spot tied to it may be offered.
     */
    private fun running(name: String) = village.part.scenes().post(EventMessage(name, null, 0, true))

    /** Lets the cat choose until it plays the behaviour given at a spot; that behaviour. */
    private fun choose(behavior: KClass<out Script>): Script {
        // The choice is random, so each try uses a fresh ChooseSpotScript. Twenty tries make a
        // miss unlikely.
        repeat(20) {
            val choice = ChooseSpotScript(cat)
            cat.runScript(choice)
            // Stops waiting once the wanted behaviour plays or the choice has ended without it.
            village.runUntil(600_000) { behavior.isInstance(choice.currentEvent) || !choice.isRunning }
            // This return leaves choose itself, not just the lambda.
            choice.currentEvent?.let { if (behavior.isInstance(it)) return it }
        }
        throw AssertionError("${behavior.simpleName} never chosen")
    }

    /** Another animal holds the tree's spot: a script on the dog, running on no clock. */
    private fun holdTree() = TreeScript(YawnBehavior(village.part.dogActor).apply { start() }).take()

    /** The cat stands in the spot's stretch of x from the path node, near its depth (dz), facing as given. */
    private fun assertAt(node: Int, from: Float, to: Float, direction: Int? = null, dz: Float = 20f) {
        val position = village.node(node)
        // The message shows the actual offset when it falls outside the range.
        assertTrue(cat.worldX - position.x() in from..to, "${cat.worldX - position.x()}")
        // The node's 2D y is the world depth z.
        assertEquals(position.y(), cat.worldZ, dz)
        if (direction != null) assertEquals(direction, cat.direction)
    }

    /** The animations from the first of name on, up to and with the first of last after it. */
    private fun playedFrom(name: String, last: String): List<String> {
        val from = played.indexOf(name)
        // The second index is counted from `from`, so the slice ends at from + to + 1. For [a, x,
        // b, c] with name x and last c, from is 1, to is 2, and the result is [x, b, c].
        val to = if (from < 0) -1 else played.subList(from, played.size).indexOf(last)
        // to is -1 when either name is missing.
        assertTrue(to >= 0, "$played")
        return played.subList(from, from + to + 1)
    }

    @Test
    fun whileGrandmaSitsOnTheBenchTheCatGetsUpGoesThereAndRestsBesideHer() {
        // Lying on its back, the cat must first get up, which fixes the first three animations.
        cat.pose = Pose.LIE_BACK
        running("grandma_bench")
        val choice = ChooseSpotScript(cat)
        cat.runScript(choice)
        // Its rest there may end in the frame it begins; the bench's visit time tells it began.
        assertTrue(village.runUntil(120_000) { cat.lastBenchTime > 0 })
        assertEquals(listOf("lie/back/back_to_rest", "lie/rest/rest_to_sit", "sit/end"), played.take(3))
        assertTrue("walk/0" in played)
        assertAt(34, 0f, 97.5f, 1)
        val from = played.size
        // Waits for the rest beside her to end.
        assertTrue(village.runUntil(600_000) { choice.currentEvent !is IdleBehavior })
        assertAt(34, 0f, 97.5f, 1)
        // While it rests, only sit and lie animations play, so the cat stays at the bench.
        assertTrue(played.subList(from, played.size).all { it.startsWith("sit/") || it.startsWith("lie/") }, "$played")
        assertEquals(Pose.STAND, cat.pose)
    }

    @Test
    fun whileGrandpaFishesTheCatClimbsTheTreeAndLeavesItWhenHeStops() {
        running("fishing")
        val climb = choose(TreeBehavior::class)
        // The tree spot lies up to 140 to the left of node 18.
        assertAt(18, -140f, 0f, 2)
        assertTrue(village.runUntil(30_000) { !climb.isRunning })
        val visit = playedFrom("scene/tree/up", "scene/tree/down")
        assertTrue("scene/tree/idle" in visit)
        // Every animation of one visit, from going up to coming down, belongs to the tree scene.
        assertTrue(visit.all { it.startsWith("scene/tree/") }, "$visit")
        // The tree is climbed again while the fishing goes on, and left at once when it stops.
        val again = (cat.script as ChooseSpotScript).currentEvent!!
        village.clearFishing()
        village.frames(TestVillage.FRAME_MS)
        assertTrue(again.isCancelled)
    }

    @Test
    fun withTheTreeTakenTheCatWatchesGrandpaFishUntilCaughtAtHisCatch() {
        running("fishing")
        holdTree()
        val watch = choose(FishingBehavior::class)
        assertAt(8, -132f, -1f)
        // It sits within 5 s. Five more seconds later it still watches, because only the catch
        // ends the watch.
        assertTrue(village.runUntil(5_000) { cat.pose == Pose.SIT })
        village.frames(5_000)
        assertTrue(watch.isRunning)
        running("fishing_success")
        assertTrue(village.runUntil(10_000) { !watch.isRunning })
        // The cat gets up just before it plays its part in the catch.
        assertEquals("sit/end", played[played.lastIndexOf("scene/fisher/fishing_busted") - 1])
    }

    @Test
    fun watchingGrandpaFishTheCatAsksHimOnceHeSleepsAndHeAnswers() {
        val grandpa = village.part.grandpaActor
        holdTree()
        // The answers are subscribed before the cat starts, so none is missed.
        val answers = village.answers()
        cat.startAction()
        // The cat may miss his sleeps in one fishing; asked while he is awake, he would throw.
        repeat(3) {
            // Each round starts a fresh fishing unless he has already answered.
            if (answers.isEmpty()) grandpa.runScript(GrandpaFishing(grandpa, 1))
            village.runUntil(170_000) { answers.isNotEmpty() }
        }
        // Exactly one answer, of 1: the cat asked once.
        assertEquals(listOf(1), answers)
    }

    @Test
    fun atTheMilkSceneTheCatDrinksTheBowlEmpty() {
        running("milk_bowl")
        milk.fill()
        val drink = choose(DrinkMilkBehavior::class)
        // The bowl allows a wider depth tolerance than the default 20.
        assertAt(2, 2f, 88f, dz = 30f)
        assertTrue(village.runUntil(60_000) { !drink.isRunning })
        assertEquals(0f, milk.amount)
        assertFalse(milk.available)
        val drinking = playedFrom("scene/drink_milk/start", "scene/drink_milk/end")
        assertTrue(drinking.subList(1, drinking.size - 1).all { it.startsWith("scene/drink_milk/loop") })
        // This is the start, at least ten loops, and the end.
        assertTrue(drinking.size >= 12, "$drinking")
    }

    @Test
    fun eachSpotIsOfferedOnlyWhileItsRuleHolds() {
        val choice = ChooseSpotScript(cat)
        // Forty reads, because the offer may differ between reads. Null means nothing is offered.
        fun offered(level: LevelType) = List(40) {
            choice.currentLevel = level
            choice.currentAction?.javaClass?.simpleName
        }.toSet()
        // Without the scenes neither the bench, the bowl nor the tree is offered.
        assertEquals(setOf(null), offered(LevelType.BENCH))
        assertFalse("TreeScript" in offered(LevelType.TREE))
        running("grandma_bench")
        assertEquals(setOf("BenchScript"), offered(LevelType.BENCH))
        // A bench visit just now closes the bench even while grandma sits there.
        cat.lastBenchTime = Clock.now()
        assertEquals(setOf(null), offered(LevelType.BENCH))
        running("milk_bowl")
        milk.fill()
        // The bowl is offered at the bench level too, and with the bench closed it is the only
        // offer.
        assertEquals(setOf("MilkBowlScript"), offered(LevelType.BENCH))
        running("fishing")
        assertEquals(setOf("TreeScript"), offered(LevelType.TREE))
        // A tree held by another animal leaves the fishing spot, on half the draws, unless the tree shakes.
        holdTree()
        assertEquals(setOf("FishingScript", null), offered(LevelType.TREE))
        running("tree_shake")
        assertEquals(setOf(null), offered(LevelType.TREE))
    }
}
