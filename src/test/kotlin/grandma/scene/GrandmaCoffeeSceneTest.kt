/*
 * Runs grandma's coffee scene to its end and checks both its animations and when she holds the
 * cup. The run helper listens on the stage ticker before starting the scene, so the first entry is
 * her walk out. It pairs each new track-0 entry with whether "cup" is among the scene's
 * attachments at that tick.
 */
package grandma.scene

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testing.TestVillage

class GrandmaCoffeeSceneTest {
    private val village = TestVillage().quiet()
    private val part = village.part
    private val grandma = part.grandmaActor

    /** Runs the scene to its end; each body animation is listed with whether she held the cup as it began. */
    private fun run(scene: GrandmaCoffeeScene, during: () -> Unit = {}): List<Pair<String, Boolean>> {
        val played = ArrayList<Pair<String, Boolean>>()
        var last: Any? = null
        // An entry counts only while the scene runs and only when it differs by identity from the
        // last, so each start is logged once.
        village.stage.ticker.onTick.add {
            val entry = scene.tracks[0]
            if (scene.isRunning && entry != null && entry !== last) played.add(entry.animationName to ("cup" in scene.getAttachments()))
            last = entry
        }
        // She starts hidden, as if indoors, before the scene takes her out.
        grandma.isVisible = false
        grandma.runScript(scene)
        // during() runs after the scene has started, so it can wait for a stage of the scene and
        // then change the weather.
        during()
        assertTrue(village.runUntil(300_000) { !scene.isRunning })
        return played
    }

    @Test
    fun sheDrinksHerCoffeeWithTheCupShownAndHidden() {
        val scene = GrandmaCoffeeScene(grandma)
        val played = run(scene)
        val names = played.map { it.first }
        val start = names.indexOf("coffee/start")
        val end = names.indexOf("coffee/end")
        assertEquals("home_out/default", names.first())
        // More than 100 idle starts between sitting down and getting up is a full coffee break,
        // not a shortened one.
        assertTrue(names.subList(start + 1, end).all { it == "coffee/idle" } && end - start > 100, "$names")
        assertEquals("home_in/default", names.last())
        // She carries the cup out and in, and puts it down to drink.
        assertTrue(played.subList(0, start + 1).all { it.second }, "$played")
        assertTrue(played.subList(start + 1, end).none { it.second }, "$played")
        assertTrue(played.subList(end, played.size).all { it.second }, "$played")
        // After the end the cup is neither attached to her nor left behind in the container.
        assertFalse("cup" in scene.getAttachments())
        assertNull(part.getContainer().getChildByName("cup"))
    }

    @Test
    fun rainCutsHerCoffeeShort() {
        val scene = GrandmaCoffeeScene(grandma)
        val names = run(scene) {
            // Rain starts only once she has begun idling with her coffee.
            village.runUntil(30_000) { scene.getTrackNames()[0] == "coffee/idle" }
            village.context.weather.setRaining(true)
        }.map { it.first }
        val end = names.indexOf("coffee/end")
        // Fewer than 15 entries from the first idle to the end means the rain cut the break short.
        assertTrue(end - names.indexOf("coffee/idle") < 15, "$names")
        assertTrue("run/0" in names.drop(end), "$names")
    }
}
