package app.grandpa

import app.dog.DogIdleScript
import app.dog.DogScript
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import scripting.DelayScript
import testing.TestVillage
import util.SeedSource

class DogFetchSceneTest {
    private val village = TestVillage().quiet()
    private val grandpa = village.part.grandpaActor
    private val dog = village.part.dogActor

    @AfterEach
    fun unseed() = SeedSource.setSeed(null)

    @Test
    fun stickPassesBetweenGrandpaAndTheDogUntilHeEndsTheGame() {
        // The seed fixes the game's random choices. unseed clears it after every test.
        SeedSource.setSeed(SEED)
        // Mask 2: the game starts whatever the dog does; the scene calls it in to play.
        val scene = DogFetchScene(grandpa, grandpa.behavior, 2)
        val holders = ArrayList<String>()
        village.stage.ticker.onTick.add {
            // The dog holds the stick while its head-stick level is above 0.5. Grandpa holds it
            // while his throw animation plays.
            val holder = when {
                dog.getHeadStickLevel() > 0.5f -> "dog"
                grandpa.spineObject.state.getCurrent(0)?.animationName == "dog/throw_stick" -> "grandpa"
                else -> null
            }
            // Only changes of holder are kept, so many ticks of one holder count as one entry.
            if (holder != null && holder != holders.lastOrNull()) holders.add(holder)
        }
        val played = village.record(grandpa)
        assertTrue(village.runToEnd(grandpa, scene))
        // He throws it, the dog (its fetch behaviour) catches it and brings it back, he throws it again.
        assertEquals(listOf("grandpa", "dog", "grandpa", "dog"), holders.take(4), "$holders")
        // He pets the dog only after his last throw.
        assertTrue(played.indexOf("dog/pet_the_dog") > played.lastIndexOf("dog/throw_stick"), "$played")
        assertTrue(played.last().startsWith("home_in"), "$played")
        assertFalse(dog.isSitting())
        assertFalse(scene.stickActor!!.isVisible)
    }

    @Test
    fun aLockedGameIsNotReplacedFromOutsideUntilAThrowUnlocksIt() {
        SeedSource.setSeed(SEED)
        val scene = DogFetchScene(grandpa, grandpa.behavior, 2)
        grandpa.runScript(scene)
        // A locked scene ignores outside runScript calls.
        scene.isLocked = true
        grandpa.runScript(DelayScript(1000))
        assertSame(scene, grandpa.script)
        // A throw clears the lock. After that the next outside script cancels the scene.
        assertTrue(village.runUntil(120_000) { !scene.isLocked })
        grandpa.runScript(DelayScript(1000))
        assertTrue(scene.isCancelled)
    }

    @Test
    fun afterTheHostsGameTheDogGoesBackToItsOwnLife() {
        grandpa.playDelayScript() // the host's orders reach him in his own life
        assertTrue(village.part.runScript("dog_play"))
        val game = grandpa.script!!
        assertTrue(village.runUntil(600_000) { !game.isRunning })
        // Its delay, then an idle pass of its own.
        assertTrue(village.runUntil(10_000) { dog.script is DogIdleScript })
    }

    @Test
    fun aGameCutWhileTheDogPutsTheStickDownLeavesTheDogToItsOwnLife() {
        SeedSource.setSeed(SEED)
        grandpa.playDelayScript()
        assertTrue(village.part.runScript("dog_play"))
        // The game is cut only once the dog has reached its putStick command.
        assertTrue(village.runUntil(600_000) { (dog.script as? DogScript)?.currentCmd?.getName() == "putStick" })
        assertTrue(village.part.runScript("fish"))
        // None of the game's commands runs on in the dog: its delay, then an idle pass of its own.
        assertTrue(village.runUntil(10_000) { dog.script is DogIdleScript })
    }

    @Test
    fun grandpasOwnPickIsPlayedWithTheDogInItsIdleLife() {
        dog.start()
        assertTrue(village.runUntil(10_000) { dog.script is DogIdleScript })
        val played = village.record(grandpa)
        // His chooser's option 7.
        val game = grandpa.tryPlayWithLayer(dog, 0) {}.second!!
        assertTrue(village.runUntil(600_000) { !game.isRunning })
        // Either game may be chosen.
        assertTrue("dog/throw_stick" in played || "dog/sosiska" in played, "$played")
    }

    private companion object {
        const val SEED = 1L
    }
}
