/*
 * Tests VillageLifePart through the TestVillage harness, one fresh village per test, by reading
 * the part's container children, actor scripts, Spine animation tracks and ambient sound after
 * stepping frames. The tests cover attach and its actors, tree animation chosen by wind and
 * season, chickens under night light, delayed rain, scripts started by name or key, pause, skins
 * cycled by taps, and what detach and dispose release. LogFlags.catOnly is a global switch, so one
 * test sets it and the AfterEach hook resets it.
 */
package app.character

import app.grandpa.GrandpaWoodcutter
import app.grandpa.TestbedScene
import context.LandscapeContextDelta
import debug.LogFlags
import jni.SpineManagers
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.core.event.DeltaEvent
import rs.lib.mp.gl.actor.SpineActor
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.PointerEvent
import stage.Actor
import testing.TestVillage
import yo.nativeland.village.VillageLocale

class VillageLifePartTest {
    @AfterEach
    fun flagsOff() {
        // The flag is global and outlives the village that read it, so leaving it on would limit
        // the actors of every later test.
        LogFlags.catOnly = false
    }

    /**
     * Gives null when no child has that name, which is how presence and absence of scene objects
     * are asserted.
     */
    private fun child(village: TestVillage, name: String) = village.part.getContainer().getChildByName(name)

    @Test
    fun attachPlacesTheObjectsAndStartsEveryActor() {
        val village = TestVillage()
        val part = village.part
        for (name in listOf("door_spn", "well_spn", "stump_spn", "tree_spn", "tree_add_spn")) assertNotNull(child(village, name), name)
        // The default village's storage holds no snowman timestamp, so attach builds no snowman.
        assertNull(child(village, "snowman_spn"), "no snowman was built this week")
        val actors = listOf(part.grandpaActor, part.dogActor, part.horseActor, part.cowActor, part.grandmaActor, part.catActor)
        // Scripts are checked only after 200 frames, so an actor only needs a script by then, not
        // at attach.
        village.frames(200)
        for (actor in actors) assertNotNull(actor.script, actor.name)

        // Set before the second village is built, because the flag is read while that village
        // starts its actors: horse and cat get scripts, grandpa and dog do not.
        LogFlags.catOnly = true
        val catOnly = TestVillage { it.storage.setGmtTimestamp("snowman_build_timestamp") }
        catOnly.frames(200)
        assertNotNull(catOnly.part.horseActor.script)
        assertNotNull(catOnly.part.catActor.script)
        assertNull(catOnly.part.grandpaActor.script)
        assertNull(catOnly.part.dogActor.script)
        assertNotNull(child(catOnly, "snowman_spn"), "a snowman built this week stands")
    }

    @Test
    fun windAndSeasonPickTheStormAndTheSway() {
        val village = TestVillage("winter") { it.windSpeed = -15f }
        val sway = village.part.treeObject!!.getState().getCurrent(1)
        // A wind of -15 in winter drives the sway track on track 1 to full alpha 1.
        assertEquals(1f, sway.alpha, 1e-4f)
        val treeAdd = child(village, "tree_add_spn") as SpineActor
        assertEquals(2, treeAdd.direction)
        val storm = treeAdd.spineObject.getState().getCurrent(0)
        assertEquals("winter_storm_snow3", storm.animationName)
        // The storm on track 0 of tree_add_spn is the snow variant, played at 1.55 times speed.
        assertEquals(1.55f, storm.timeScale, 1e-4f)

        val summer = TestVillage { it.windSpeed = 8f }
        val light = (child(summer, "tree_add_spn") as SpineActor).spineObject.getState().getCurrent(0)
        assertEquals("autumn_storm_leaf", light.animationName)
        // Worked number: 0.6125 × 64 = 39.2, and 39.2 / 137.8125 ≈ 0.2844, so a wind of +8 gives a
        // sway alpha of about -0.2844. The sign is opposite to the -15 case.
        assertEquals(-summer.part.treeObject!!.getState().getCurrent(1).alpha, 0.6125f * 64f / 137.8125f, 1e-4f)
    }

    @Test
    fun stormStartsAgainWhenTheWindRisesBackIntoItsBand() {
        val village = TestVillage("winter") { it.windSpeed = -15f }
        fun wind(speed: Float) {
            village.context.windSpeed = speed
            // A null delta on the sky's onChange is enough to make the part read the wind again.
            village.context.weather.sky.onChange.dispatch(DeltaEvent(null))
        }
        wind(0f)
        // The long calm lets the storm animation wind down before the wind returns.
        village.frames(2000)
        wind(-15f)
        val storm = (child(village, "tree_add_spn") as SpineActor).spineObject.getState().getCurrent(0)
        // A looping, unfinished storm track shows that the rise back to -15 started the storm
        // again.
        assertTrue(storm.loop && !storm.isComplete)
    }

    @Test
    fun lightHidesTheChickensAndRainComesAfterItsDelayWithItsSound() {
        val village = TestVillage()
        village.context.light.isNight = true
        village.context.onChange.dispatch(DeltaEvent(LandscapeContextDelta(false, true, false)))
        val chickens = village.part.getContainer().children.filter { it.name == "chicken" }
        // isNotEmpty keeps none() from passing on an empty list.
        assertTrue(chickens.isNotEmpty() && chickens.none { it.isVisible })

        village.context.weather.setRaining(true)
        village.frames(7000)
        assertNull(child(village, SceneEffects.RAIN_EFFECT))
        village.frames(1500)
        // The rain effect is still missing after 7000 frames and present after 8500, so the rain
        // delay falls between those two counts.
        assertNotNull(child(village, SceneEffects.RAIN_EFFECT))
        assertEquals(AmbientController.RAIN, village.part.ambientController.sound.name)
        village.context.weather.setRaining(false)
        village.frames(100)
        assertNull(child(village, SceneEffects.RAIN_EFFECT))
        val sound = village.part.ambientController.sound
        // Clearing the rain removes the effect within 100 frames and brings the birds sound back,
        // playing.
        assertTrue(sound.name == AmbientController.BIRDS && sound.isPlaying, "the birds come back")
    }

    @Test
    fun scriptsRunByNameAndKeyPauseAndStopAtDetach() {
        val village = TestVillage().quiet()
        val part = village.part
        // runScript gives false while grandpa has no script, so he must be given one first.
        assertFalse(part.runScript("axe"), "without a script of his own grandpa takes no orders")
        part.grandpaActor.runNextScript()
        val names = listOf(
            "axe", "bench", "bucket", "cart", "cat", "cow", "cup", "dog", "duck", "fish", "horse", "milk", "mona",
            "skating", "ski", "sleigh", "snowman", "spade", "sunbathe", "swim", "tamburin", "test_cat", "test_cow",
            "test_dog", "test_grandma", "test_grandpa", "test_horse", "grandma", "balalayka", "guitar", "pig_chase",
            "kite", "book", "yoga", "workout", "turns", "artist", "scythe", "mushroom", "thinking", "dog_play", "tree",
            "tractor", "1", "2", "patty_cake",
        )
        // Every name, including "1" and "2", must be accepted once grandpa has a script.
        for (name in names) assertTrue(part.runScript(name), name)
        assertFalse(part.runScript("juggle"))

        part.runScript("axe")
        assertTrue(part.grandpaActor.script is GrandpaWoodcutter)
        // Key code 35 replaces the running script with a TestbedScene.
        part.quickMessage(KeyEvent(0, 35))
        assertTrue(part.grandpaActor.script is TestbedScene)

        part.setPaused(true)
        assertFalse(part.spineLoader.isPlay)
        part.setPaused(false)
        // Pausing and resuming are seen through the spine loader's play flag.
        assertTrue(part.spineLoader.isPlay)

        part.detach()
        // After detach, no name starts a script.
        assertFalse(part.runScript("axe"))
    }

    @Test
    fun tapsCycleTheSkinsByRegion() {
        fun skinAfterTaps(region: VillageLocale.Region, actor: (VillageLifePart) -> Actor, taps: Int): String {
            val village = TestVillage(attach = false)
            village.landscape.locale.region = region
            // The region is set before preload and attach, because that is when the skins to cycle
            // through are chosen.
            village.part.preload()
            village.part.attach()
            val tapped = actor(village.part)
            repeat(taps) { tapped.onTap.dispatch(PointerEvent(0f, 0f)) }
            return tapped.spineObject.getSkeleton().skin
        }
        assertEquals("grey", skinAfterTaps(VillageLocale.Region.EAST, { it.horseActor }, 2))
        assertEquals("normal", skinAfterTaps(VillageLocale.Region.EAST, { it.grandpaActor }, 4))
        // The same four taps on grandpa end on "normal" in EAST and "winter" in WEST, so the skin
        // cycle depends on the region.
        assertEquals("winter", skinAfterTaps(VillageLocale.Region.WEST, { it.grandpaActor }, 4))
        assertEquals("american", skinAfterTaps(VillageLocale.Region.WEST, { it.grandmaActor }, 3))
    }

    @Test
    fun rainStillComesAfterTheVillageIsAttachedAgain() {
        val village = TestVillage()
        village.part.detach()
        village.part.attach()
        village.context.weather.setRaining(true)
        // 8500 frames is the same total after which rain appeared in the first village, so a
        // re-attach must keep the rain delay working.
        village.frames(8500)
        assertNotNull(child(village, SceneEffects.RAIN_EFFECT))
        assertEquals(AmbientController.RAIN, village.part.ambientController.sound.name)
    }

    @Test
    fun detachAndDisposeFreeWhatAttachMade() {
        val village = TestVillage()
        val part = village.part
        val tree = part.treeObject!!
        // Both are captured before detach because they are checked only after dispose.
        val manager = part.spineManagerId
        part.detach()
        assertTrue(part.getContainer().children.isEmpty())
        // Detach empties the container and disposes the actors; the tree and the loader are
        // checked as disposed only after dispose.
        assertTrue(part.grandpaActor.isDisposed && part.dogActor.isDisposed)
        part.dispose()
        assertTrue(tree.isDisposed)
        assertTrue(part.spineLoader.isDisposed)
        // After dispose, the runtime no longer reports the spine manager id as consistent.
        assertFalse(SpineManagers.getRuntime().checkConsistency(manager))
        // A second dispose is rejected with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { part.dispose() }
    }
}
