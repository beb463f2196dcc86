package app.dog

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import scripting.DelayScript
import testing.TestVillage

class DogActorTest {
    private val village = TestVillage().settled()
    private val dog = village.part.dogActor

    @Test
    fun startAlternatesAPauseAndAnIdlePass() {
        // The pause of the attached village was cancelled: a cancelled script ends the cycle.
        village.frames(6_000)
        assertNull(dog.script)
        dog.start()
        assertTrue(dog.script is DelayScript)
        assertTrue(village.runUntil(6_000) { dog.script is DogIdleScript })
        val pass = dog.script!!
        assertTrue(village.runUntil(120_000) { !pass.isRunning })
        assertTrue(dog.script is DelayScript)
    }

    @Test
    fun hostsDogScriptDoesNotCutIntoTheIdleRoutine() {
        village.part.grandpaActor.playDelayScript() // the host's orders reach grandpa's life
        val pass = DogIdleScript(dog, DogIdleScript.IDLE)
        dog.runScript(pass)
        assertTrue(village.part.runScript("dog"))
        village.frames(100)
        assertSame(pass, dog.script)
    }

    @Test
    fun playStateRunsInFromTheLeftEdgeAlongTheRoad() {
        val played = village.record(dog)
        dog.setState(DogActor.STATE_PLAY)
        val road = village.part.pathSet
        assertEquals(-40f, dog.screenX, 0.01f)
        assertEquals(road.getNode(24).position.y(), dog.worldZ, 0.01f)
        val end = road.getNode(22).position
        assertTrue(village.runUntil(30_000) { dog.worldX == end.x() && dog.worldZ == end.y() })
        assertTrue("run/default" in played, "$played")
        assertTrue((dog.script as DogFetchBehavior).isIdle)
    }
}
