package app.dog

import app.character.ScriptBase
import events.EventBus
import events.EventNames
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testing.TestVillage
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.math.abs

class DogIdleScriptTest {
    private val village = TestVillage().settled()
    private val dog = village.part.dogActor
    private val bus = village.part.effectScheduler

    /** Starts scripts made by make, and gives the share of starts that queue each command named. */
    private fun shares(make: () -> ScriptBase, names: List<String>): List<Double> {
        val counts = IntArray(names.size)
        repeat(RUNS) {
            val script = make()
            script.start()
            // The current command and the queue together are everything the start queued.
            val queued = listOfNotNull(script.currentCmd) + script.commands
            // Cancelling at once stops each script from running on between starts.
            script.cancel()
            // Names not listed are skipped; a command queued twice counts twice.
            for (cmd in queued) names.indexOf(cmd.getName()).takeIf { it >= 0 }?.let { counts[it]++ }
        }
        // Shares are per start, so a start that queues two listed commands counts for both. The
        // idle shares add up to 1.5.
        return counts.map { it.toDouble() / RUNS }
    }

    private fun assertShares(expected: List<Double>, actual: List<Double>) {
        // At 2000 runs, each share may differ from its weight by up to 0.06.
        for (i in expected.indices) assertEquals(expected[i], actual[i], 0.06, "$actual")
    }

    @Test
    fun routinesChooseByTheirWeights() {
        // A pass picks its routine; the idle routine a walk-start cue (peeing or shaking off) or
        // the seat routine; the seat routine sits, scratches and howls in picks that stop at even odds.
        val seatRoutine = "script(SeatRoutineBehavior)"
        val pass = shares(
            { DogIdleScript(dog, -1) },
            listOf("script(IdleRoutineBehavior)", seatRoutine, "child(dog(dog))", "script(DigBehavior)", "script(SitBehavior)"),
        )
        assertShares(listOf(.35, .25, .2, .1, .1), pass)
        val idle = shares({ IdleRoutineBehavior(dog) }, listOf("animation(walk/start)", "animation(idle/peeing)", "animation(idle/shakes_off)", seatRoutine))
        assertShares(listOf(.5, .25, .25, .5), idle)
        // Of the picks that do something, 5 in 9 sit, 2 in 9 scratch and 2 in 9 howl.
        val seat = shares({ SeatRoutineBehavior(dog) }, listOf("animation(idle/seat_start)", "animation(idle/scratching_behind_the_ear)", "howl"))
        // Dividing by the sum leaves out starts that queue none of these, giving 5/9 ≈ 0.556 and
        // 2/9 ≈ 0.222.
        assertShares(listOf(5 / 9.0, 2 / 9.0, 2 / 9.0), seat.map { it / seat.sum() })
    }

    @Test
    fun sitPassHowlsUntilItGetsUp() {
        var barks = 0
        bus.subscribe("dog_bark", object : EventBus.EventListener {
            override fun onEvent(value: Any) { barks++ }
        })
        val played = village.record(dog)
        val tail = village.record(dog, 1)
        assertTrue(village.runToEnd(dog, DogIdleScript(dog, DogIdleScript.SIT), 20_000))
        assertEquals("idle/seat_default", played.first())
        assertEquals("idle/getting_up", played.last())
        // Between sitting down and getting up, the only animation played is howling.
        val howls = played.subList(1, played.size - 1)
        assertTrue(howls.isNotEmpty() && howls.all { it == "idle/howls" }, "$played")
        // Each howl posts exactly one dog_bark.
        assertEquals(howls.size, barks)
        assertTrue(tail.isNotEmpty() && tail.all { it.startsWith("idle/tracks/tail") }, "$tail")
    }

    @Test
    fun digPassDigsForAWhileWithNothingOverIt() {
        // This tail is set before recording, so the dig must start nothing on track 1 for it to
        // stay empty.
        dog.spineObject.getState().setAnimation(1, "idle/tracks/tail_1", true)
        val played = village.record(dog)
        val overlay = village.record(dog, 1)
        val pass = DogIdleScript(dog, DogIdleScript.DIG)
        assertTrue(village.runToEnd(dog, pass, 20_000))
        // The digging lasts at least 4.
        assertTrue(pass.elapsedTime >= 4f)
        // The digging is queued behind the walk cycle the dog stood in.
        assertEquals("walk/default", played.first())
        assertTrue(played.size >= 3 && played.drop(1).all { it == "idle/digs" }, "$played")
        assertEquals(emptyList<String>(), overlay)
    }

    @Test
    fun passListensWhileMusicPlaysAndGetsUpWhenItStops() {
        // The music is already playing when the pass starts, so the pass sits and listens.
        bus.post(EventBus.EventMessage(EventNames.MUSIC_PLAY, null, 0, true))
        val played = village.record(dog)
        val pass = DogIdleScript(dog, -1)
        dog.runScript(pass)
        village.frames(12_000)
        assertTrue(pass.isRunning)
        assertFalse(dog.isHeadAllowed())
        assertEquals("idle/seat_start", played.first())
        assertTrue("idle/howls" in played, "$played")
        bus.stopEvent(EventNames.MUSIC_PLAY)
        assertTrue(village.runUntil(10_000) { !pass.isRunning })
        assertEquals("idle/getting_up", played.last())
        assertTrue(dog.isHeadAllowed())
    }

    @Test
    fun walkPassGoesToAPointAndHomeAgain() {
        // Home lies left of every point picked (100 from the edges), so the walk goes right and back.
        dog.worldX = 50f
        dog.worldZ = 600f
        var farthest = 0f
        village.stage.ticker.onTick.add { farthest = maxOf(farthest, dog.worldX) }
        val played = village.record(dog)
        assertTrue(village.runToEnd(dog, DogIdleScript(dog, DogIdleScript.WALK), 60_000))
        assertTrue(farthest >= 100f, "$farthest")
        assertEquals(50f, dog.worldX, 0.01f)
        assertEquals(600f, dog.worldZ, 0.01f)
        assertTrue("walk/default" in played, "$played")
    }

    @Test
    fun walkFacingAwayFromItsPointReportsItOutOfRange() {
        dog.worldX = 600f
        val out = ByteArrayOutputStream()
        val console = System.out
        // Console output is captured to catch the range report; finally restores it even if the
        // run fails.
        System.setOut(PrintStream(out, true))
        try {
            // The walk faces left; the point lies far to the right, so its steps go away from it.
            dog.runScript(WalkToPointBehavior(dog, 2600f, Float.NaN))
            village.runUntil(60_000) { "out of range" in out.toString() }
        } finally {
            System.setOut(console)
        }
        assertTrue("ERROR: chill out of range" in out.toString(), "$out")
        assertTrue(dog.worldX < 600f)
    }

    @Test
    fun farWalkToAnotherDepthKeepsToTheLineFromStartToPoint() {
        dog.worldX = 100f
        dog.worldZ = 600f
        var off = 0f
        // The line from (100, 600) to (2600, 900) rises 300 over 2500, which is 0.12 per unit of
        // x.
        village.stage.ticker.onTick.add { off = maxOf(off, abs(dog.worldZ - (600f + (dog.worldX - 100f) * 0.12f))) }
        assertTrue(village.runToEnd(dog, WalkToPointBehavior(dog, 2600f, 900f).also { it.direction = 2 }))
        assertEquals(900f, dog.worldZ, 0.01f)
        assertTrue(off < 0.5f, "$off")
    }

    @Test
    fun passVisitsGrandpaOnTheBenchWhenHeSaysYes() {
        val grandpa = village.part.grandpaActor
        grandpa.worldX = 400f
        grandpa.worldZ = 600f
        dog.worldX = 700f
        dog.worldZ = 600f
        // A bare script named bench stands in as grandpa's bench script and is sent as the
        // payload.
        val bench = object : ScriptBase("bench", grandpa, 0) {}
        var answer = 1
        var asked = 0
        // Every request is answered at once with the current answer.
        bus.subscribe(HouseActor.REQUEST, object : EventBus.EventListener {
            override fun onEvent(value: Any) {
                asked++
                bus.post(EventBus.EventMessage(HouseActor.RESPONSE, bench, answer))
            }
        })
        bus.post(EventBus.EventMessage(EventNames.GRANDPA_BENCH, bench, 0, true))
        val played = village.record(dog)
        assertTrue(village.runToEnd(dog, DogIdleScript(dog, -1), 30_000))
        assertTrue("idle/new/petting_grandpa" in played, "$played")
        // Petted beside him (at 470), it walks back to its place.
        assertEquals(700f, dog.worldX, 0.01f)
        // Just visited, he is not visited again at once: the pass does a routine of its own.
        val next = DogIdleScript(dog, -1)
        dog.runScript(next)
        assertFalse(next.currentEvent is HouseActor)
        // When he says no, the dog leaves him be.
        dog.timeMs = 0
        answer = 0
        val refused = village.record(dog)
        assertTrue(village.runToEnd(dog, DogIdleScript(dog, -1), 10_000))
        assertFalse("idle/new/petting_grandpa" in refused.drop(1), "$refused") // past what it stood in
        // Only two requests were made: the pass started in between asked nothing.
        assertEquals(2, asked)
        assertEquals(700f, dog.worldX, 0.01f)
    }

    companion object {
        private const val RUNS = 2000
    }
}
