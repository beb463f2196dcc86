/*
 * Runs ArtistActor on grandpa in a quiet village, records the animations grandpa plays, and
 * compares the artist steps that painting() keeps. The tests cover a summer tree he paints alone
 * and the Mona Lisa he paints while grandma poses; during the pose the two scripts share one
 * script handle. They also check that a dog's visit to grandma on the bench does not start the
 * Mona Lisa twice, and that the Mona Lisa walk plays at his walk speed.
 */
package app.grandpa

import app.character.HouseOwner
import app.character.ScriptBase
import app.dog.HouseActor
import geom.Vec2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testing.TestVillage

class ArtistActorTest {
    private val village = TestVillage().quiet()
    private val grandpa = village.part.grandpaActor

    /** The artist's own animations, walks left out, without their common prefix. */
    private fun painting(played: List<String>) =
        played.filter { it.startsWith("artist/") && !it.contains("walk") }.map { it.removePrefix("artist/") }

    @Test
    fun paintsTheSummerTreeAtHisEaselAndGoesIn() {
        val played = village.record(grandpa)
        // With a second argument of 0 the recorded steps are the summer tree's.
        assertTrue(village.runToEnd(grandpa, ArtistActor(grandpa, 0)))
        // The summer idle frames are dropped, so only the fixed steps are compared.
        val steps = painting(played).filter { !it.startsWith("summer_tree/idle_") }
        val strokes = (1..6).map { "summer_tree/paint_$it" }
        assertEquals(listOf("home_out", "start") + strokes + listOf("summer_tree/finish", "summer_tree/home_in"), steps)
    }

    @Test
    fun paintsTheMonaLisaWhileGrandmaPosesForHim() {
        val played = village.record(grandpa)
        // The callback has grandpa join once grandma's pose has started.
        village.part.grandmaActor.startMona(1) { grandpa.joinMona(1, 2) }
        assertTrue(village.runUntil(10_000) { grandpa.script is ArtistActor })
        val artist = grandpa.script as ArtistActor
        val grandma = village.part.grandmaActor.script as ScriptBase
        // She answered his request: they are partners until he starts painting.
        assertNotNull(artist.scriptHandle)
        assertSame(artist.scriptHandle, grandma.scriptHandle)
        assertTrue(village.runUntil(300_000) { !artist.isRunning })
        // Worked count: six idle/paint pairs and a final idle_7 make 13 frames between start and
        // finish.
        val frames = (1..6).flatMap { listOf("monalisa/idle_$it", "monalisa/paint_$it") } + "monalisa/idle_7"
        assertEquals(listOf("home_out", "monalisa/start") + frames + listOf("monalisa/finish", "monalisa/home_in"), painting(played))
        assertTrue(artist.isFinished && !artist.isCancelled)
        // The shared handle is cleared once the painting is finished.
        assertNull(grandma.scriptHandle)
    }

    @Test
    fun paintsTheMonaLisaOnceWhenGrandmaOnTheBenchAlsoSaysYesToTheDog() {
        val played = village.record(grandpa)
        village.part.grandmaActor.startTest()
        village.frames(1500)
        grandpa.startArtist(1)
        val artist = grandpa.script as ArtistActor
        village.frames(3000)
        // The dog visits grandma 3000 frames after the artist starts, so its request meets her
        // during the painting.
        village.part.dogActor.runScript(HouseActor(village.part.dogActor, HouseOwner.GRANDMA))
        assertTrue(village.runUntil(300_000) { !artist.isRunning })
        // The Mona Lisa must start exactly once, even though grandma also answers the dog.
        assertEquals(1, played.count { it == "artist/monalisa/start" }, "$played")
    }

    @Test
    fun hisMonaLisaWalkAwayToTheRightPlaysAtHisWalkingSpeed() {
        val artist = ArtistActor(grandpa, 1, 3)
        grandpa.runScript(artist)
        artist.direction = 2
        artist.walkTowards(Vec2(grandpa.worldX + 100f, grandpa.worldZ + 10f), 0.033f)
        val walk = grandpa.spineObject.getState().getCurrent(0)
        assertEquals("artist/monalisa/walk2", walk?.animationName)
        // Walking right gives the walk2 animation, and its time scale must equal the artist's walk
        // speed.
        assertEquals(artist.walkSpeed, walk?.timeScale)
    }
}
