/*
 * Checks the cat's start loop with fishing cleared. The cat first waits in a DelayScript, then
 * runs a ChooseSpotScript and starts a new one after each finishes. stopAndThen cancels the
 * current one and leaves no script.
 */
package app.pet.idle

import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import scripting.DelayScript
import testing.TestVillage

class CatTest {
    private val village = TestVillage().quiet()
    private val cat = village.part.catActor

    init {
        // Clears fishing once, while the test's village is being set up.
        village.clearFishing()
    }

    @Test
    fun startIdlesAWhileThenDecidesWhereToGoAfterEachScriptUntilStopped() {
        cat.start()
        village.frames(900)
        assertTrue(cat.script is DelayScript)
        assertTrue(village.runUntil(4200) { cat.script is ChooseSpotScript })
        val first = cat.script!!
        assertTrue(village.runUntil(600_000) { !first.isRunning })
        assertTrue(first.isFinished && !first.isCancelled)
        // The identity check requires a new ChooseSpotScript instance, not the one that just
        // finished.
        assertTrue(village.runUntil(5100) { cat.script is ChooseSpotScript && cat.script !== first })
        // A script stopped from outside is cancelled, which breaks the loop.
        cat.stopAndThen {}
        village.frames(10_000)
        assertNull(cat.script)
    }
}
