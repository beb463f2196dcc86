package app.dog

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import scripting.DelayScript
import scripting.Script
import testing.TestVillage

class DogActorTest {
    private val village = TestVillage().settled()
    private val dog = village.part.dogActor

    @AfterEach
    fun untrace() {
        // trace is shared by all scripts; it is cleared so later tests are not traced.
        Script.trace = null
    }

    @Test
    fun startAlternatesAPauseAndAnIdlePass() {
        // The pause of the attached village was cancelled: a cancelled script ends the cycle.
        village.frames(6_000)
        assertNull(dog.script)
        // A pass whose seat routine draws none of its weights ends in the frame it starts, so the
        // pass is taken as it starts rather than between frames.
        var pass: Script? = null
        Script.trace = { if (pass == null && dog.script is DogIdleScript) pass = dog.script }
        dog.start()
        // start queues a DelayScript first; the idle pass comes after it.
        assertTrue(dog.script is DelayScript)
        assertTrue(village.runUntil(6_000) { pass != null })
        assertTrue(village.runUntil(120_000) { !pass!!.isRunning })
        // Once the pass ends, the cycle goes back to a DelayScript.
        assertTrue(dog.script is DelayScript)
    }

    @Test
    fun hostsDogScriptDoesNotCutIntoTheIdleRoutine() {
        village.part.grandpaActor.playDelayScript() // the host's orders reach grandpa's life
        // A pass whose seat routine draws none of its weights ends as it starts: the order must
        // meet a pass that is under way.
        val pass = generateSequence { DogIdleScript(dog, DogIdleScript.IDLE).also { dog.runScript(it) } }.first { it.isRunning }
        assertTrue(village.part.runScript("dog"))
        village.frames(100)
        // The running pass must still be the dog's script after the order.
        assertSame(pass, dog.script)
    }

    @Test
    fun playStateRunsInFromTheLeftEdgeAlongTheRoad() {
        val played = village.record(dog)
        dog.setState(DogActor.STATE_PLAY)
        val road = village.part.pathSet
        // The dog starts 40 left of the screen edge, at the depth of road node 24.
        assertEquals(-40f, dog.screenX, 0.01f)
        assertEquals(road.getNode(24).position.y(), dog.worldZ, 0.01f)
        val end = road.getNode(22).position
        assertTrue(village.runUntil(30_000) { dog.worldX == end.x() && dog.worldZ == end.y() })
        assertTrue("run/default" in played, "$played")
        // At node 22 the fetch behavior idles until the game sends a message.
        assertTrue((dog.script as DogFetchBehavior).isIdle)
    }
}
