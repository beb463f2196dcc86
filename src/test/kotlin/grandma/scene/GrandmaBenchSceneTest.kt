/*
 * Drives grandma's bench scene through the quieted test village and checks what it plays and how
 * it reacts. She walks out, sits, looks at whoever passes, answers interaction requests, and plays
 * joint animations with grandpa. Most tests share one order of steps: seated() puts her on the
 * bench, village.record or village.answers starts listening from that frame on, something is done,
 * and frames are run until a condition holds. The record lists grow on every tick, so an index
 * into them is an animation start, not a frame.
 */
package grandma.scene

import app.character.HouseOwner
import app.character.TurnableCharacter
import app.dog.HouseActor
import app.grandpa.ArtistActor
import app.grandpa.GrandpaBenchScene
import app.grandpa.hasInOrder
import app.interaction.BarkState
import events.EventBus.EventMessage
import geom.Vec2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testing.TestVillage
import tractor.TractorActor

class GrandmaBenchSceneTest {
    private val village = TestVillage().quiet()
    private val part = village.part
    private val grandma = part.grandmaActor
    private val bus = part.effectScheduler

    /** Grandma put straight on the bench, as the life part's "test_grandma" does. */
    private fun seated(): GrandmaBenchScene {
        // startTest alone does not seat her: the 1500 ms of frames let the scene reach the bench
        // before the cast.
        grandma.startTest()
        village.frames(1500)
        return grandma.script as GrandmaBenchScene
    }

    /** Whom she looks at: the only trace a look leaves while the bench poses hold her head. */
    private fun lookTarget(scene: GrandmaBenchScene): Any? =
        TurnableCharacter::class.java.getDeclaredMethod("getTargetActor").also { it.isAccessible = true }.invoke(scene)


    /** The dog comes to see grandma: it asks her first. */
    private fun dogVisits() {
        // A dog script owned by GRANDMA sends its request to her; 100 ms runs four 33 ms frames,
        // enough for the request and its answer.
        part.dogActor.runScript(HouseActor(part.dogActor, HouseOwner.GRANDMA))
        village.frames(100)
    }

    @Test
    fun sheComesOutSitsOnTheBenchAndGoesBackIn() {
        // She starts hidden indoors, and the test checks she is hidden again once the scene ends.
        grandma.isVisible = false
        val played = village.record(grandma)
        val scene = GrandmaBenchScene(grandma, 0)
        grandma.runScript(scene)
        assertTrue(village.runUntil(30_000) { scene.getTrackNames()[0] == "bench/idle" })
        // The seat lies at node 34 moved by her placement x and 65 on the other axis; worldZ is
        // compared with the vector's y.
        val seat = village.node(34).add(Vec2(part.placement.getX(grandma), 65f))
        assertEquals(seat.x(), grandma.worldX, 0.01f)
        assertEquals(seat.y(), grandma.worldZ, 0.01f)
        // Five minutes of frames cover the three minutes on the bench plus both walks.
        assertTrue(village.runUntil(300_000) { !scene.isRunning })
        assertFalse(grandma.isVisible)
        val sit = played.indexOf("bench/start")
        val up = played.indexOf("bench/end")
        assertEquals("home_out/default", played.first())
        assertTrue(played.subList(1, sit).all { it.startsWith("walk/") || it.startsWith("rotation/") }, "$played")
        // She sits three minutes, one idle after another, and gets up once.
        assertTrue(up - sit > 150 && played.subList(sit + 1, up).all { it == "bench/idle" }, "$played")
        assertEquals("home_in/default", played.last())
        assertTrue(played.subList(up + 1, played.size).none { it.startsWith("bench/") }, "$played")
    }

    @Test
    fun rainSendsHerInAtARunAndStopsHerAnswering() {
        val scene = seated()
        val played = village.record(grandma)
        val answers = village.answers(scene)
        // Rain is set while she is already seated and idling.
        village.context.weather.setRaining(true)
        assertTrue(village.runUntil(15_000) { scene.getTrackNames()[0] == "bench/end" })
        // The dog asks only after the rain has begun, so her single answer of 0 is a refusal.
        dogVisits()
        assertEquals(listOf(0), answers)
        assertTrue(village.runUntil(60_000) { !scene.isRunning })
        // The recording began while she was seated, so it opens with idles; what follows must
        // start with getting up.
        val rest = played.dropWhile { it == "bench/idle" }
        assertEquals("bench/end", rest.first())
        assertTrue("run/0" in rest, "$rest")
        assertEquals("home_in/default", rest.last())
    }

    @Test
    fun barkMakesHerLookAtTheDogOnlyWhileSeated() {
        // The script is only the bark's sender; both posts below use it, and the look goes to the
        // dog actor itself.
        val dogScript = HouseActor(part.dogActor, HouseOwner.GRANDPA)
        grandma.isVisible = false
        val walking = GrandmaBenchScene(grandma, 0)
        grandma.runScript(walking)
        // After 3 s she is still walking to the bench, so the bark must leave her look unset.
        village.frames(3000)
        bus.post(EventMessage("dog_bark", dogScript))
        assertNull(lookTarget(walking))
        val scene = seated()
        bus.post(EventMessage("dog_bark", dogScript))
        assertSame(part.dogActor, lookTarget(scene))
    }

    @Test
    fun sheLooksAtThePassingTractorAndAtGrandpaComingBy() {
        val scene = seated()
        val tractor = part.getContainer().getChildByName("tractor") as TractorActor
        tractor.startDrive(1)
        village.frames(100)
        assertSame(tractor, lookTarget(scene))
        assertTrue(village.runUntil(120_000) { !tractor.isVisible })
        assertNull(lookTarget(scene))
        // Grandpa is placed 90 to her right at her depth and made visible, as if he were coming
        // by.
        part.grandpaActor.worldX = grandma.worldX + 90f
        part.grandpaActor.worldZ = grandma.worldZ
        part.grandpaActor.isVisible = true
        village.frames(100)
        assertSame(part.grandpaActor, lookTarget(scene))
    }

    @Test
    fun sheSaysYesToTheArtistAndTheDogButNotToOtherGrandpaScenes() {
        val scene = seated()
        val answers = village.answers(scene)
        val grandpa = part.grandpaActor
        grandpa.startSeatedActivity(0, 1)
        // A request from grandpa's own bench scene gets no answer at all, not even a refusal.
        bus.post(EventMessage("interaction_request", grandpa.script as GrandpaBenchScene))
        assertEquals(emptyList<Int>(), answers)
        dogVisits()
        grandpa.runScript(ArtistActor(grandpa, 1))
        // One yes for the dog and one for the artist, in that order, and neither ends her scene.
        assertEquals(listOf(1, 1), answers)
        assertTrue(scene.isRunning)
    }

    @Test
    fun yesFromGrandpaOnTheBenchPlaysTheirJointAnimations() {
        val scene = seated()
        val grandpa = part.grandpaActor
        grandpa.startSeatedActivity(0, 1)
        // Grandpa needs 1500 ms to reach his seat before his scene object can be read.
        village.frames(1500)
        val grandpaScene = grandpa.script as GrandpaBenchScene
        // Each list begins with the animation playing as it begins.
        val herPlays = village.record(grandma)
        val hisPlays = village.record(grandpa)
        // One frame lets both recordings log the animations already playing, so index 1 is the
        // first animation after the answer.
        village.frames(1)
        bus.post(EventMessage("interaction_response", grandpaScene, 1))
        // The answer binds both scenes to one shared handle, and both let it go once the joint
        // activity ends.
        val joint = scene.scriptHandle
        assertTrue(joint != null && grandpaScene.scriptHandle === joint)
        assertTrue(village.runUntil(10_000) { scene.scriptHandle == null && grandpaScene.scriptHandle == null })
        // Which joint state was chosen decides the pair: a bark state means she wakes him, any
        // other means they idle together.
        if (joint is BarkState) {
            assertTrue(herPlays[1].startsWith("bench/wake_up_grandpa"), "$herPlays")
            assertEquals("bench/bench_sleep_reaction", hisPlays[1])
        } else {
            assertEquals("bench/idle", herPlays[1])
            assertEquals("bench/bench_idle_1", hisPlays[1])
        }
    }

    @Test
    fun grandpaWalkingToTheBenchPlaysHisPartOnceSeatedBeforeTheirActivityEnds() {
        val scene = seated()
        val grandpa = part.grandpaActor
        val hisPlays = village.record(grandpa)
        // Grandpa is only walking to the bench when the dog visits him 500 ms later.
        grandpa.startBench(0)
        village.frames(500)
        part.dogActor.runScript(HouseActor(part.dogActor, HouseOwner.GRANDPA))
        village.frames(100)
        // By then the joint activity must exist even though grandpa is not yet seated.
        val joint = scene.scriptHandle!!
        assertTrue(village.runUntil(60_000) { !joint.isActive })
        val his = if (joint is BarkState) "bench/bench_sleep_reaction" else "bench/bench_idle_1"
        // His part of the joint activity comes only after he has sat down.
        assertTrue(hisPlays.hasInOrder("bench/bench_sit", his), "$hisPlays")
    }
}
