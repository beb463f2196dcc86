/*
 * Tests for how grandpa picks and starts scenes. They cover the snowman outcome under each season,
 * weather, hour and mood condition, and the DelayScript he rests in when every pick is refused.
 * They also cover picks late at night, picks with no energy, the rest between scenes, and the
 * start methods that name a scene. The village helper sets a clear winter noon at -5 degrees, in
 * which the snowman succeeds. Each refusal case changes just one of these through the change
 * lambda, which runs after the defaults so it overrides them.
 */
package app.grandpa

import app.grandpa.GrandpaCharacter.Outcome
import chicken.ChickenFlock
import landscape.LandscapeContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import scripting.DelayScript
import testing.TestVillage

class GrandpaCharacterTest {
    /** A winter noon, clear and frosty: the snowman's conditions all hold. */
    private fun village(change: (LandscapeContext) -> Unit = {}) = TestVillage("winter") {
        it.weather.temperature.value = -5f
        it.weather.sky.setClouds("clear")
        it.moment.localTime = 12 * HOUR
        change(it)
    }.quiet()

    /**
     * Returns only the Outcome half of playSnowScript's pair. When upset is set, mood is lowered
     * with behavior.change(-1f) before the pick.
     */
    private fun snowman(upset: Boolean = false, change: (LandscapeContext) -> Unit = {}): Outcome {
        val grandpa = village(change).part.grandpaActor
        if (upset) grandpa.behavior.change(-1f)
        // Layer 0 with an empty callback; the second element of the pair is not needed here.
        return grandpa.playSnowScript(0) {}.first
    }

    @Test
    fun sceneIsAllowedOnlyWhileEveryConditionHolds() {
        assertEquals(Outcome.SUCCESS, snowman())
        // Each entry breaks one condition. Its key becomes the assertion message, so a failure
        // names the condition.
        val refusals = mapOf<String, (LandscapeContext) -> Unit>(
            "season" to { it.season.value = "summer" },
            "clouds" to { it.weather.sky.setClouds("thunderstorm") },
            "temperature" to { it.weather.temperature.value = 5f },
            "feels like" to { it.weather.comfort.feelsLike.value = 4f },
            "hour" to { it.moment.localTime = 20 * HOUR },
            "fog" to { it.weather.sky.fog.isPresent = true },
            "rain" to { it.weather.sky.isRaining = true },
        )
        // Every single change must turn SUCCESS into FAILED.
        for ((condition, change) in refusals) assertEquals(Outcome.FAILED, snowman(change = change), condition)
        assertEquals(Outcome.FAILED, snowman(upset = true), "upset mood")
    }

    @Test
    fun whenEveryPickIsRefusedHeRestsInADelayScript() {
        // A season name that no scene accepts, so runNextScript must leave him in a DelayScript.
        val grandpa = village { it.season.value = "no season" }.part.grandpaActor
        grandpa.runNextScript()
        assertTrue(grandpa.script is DelayScript)
    }

    @Test
    fun inTheDaysLastHourHeStillStartsScenes() {
        val grandpa = village { it.moment.localTime = 23 * HOUR + HOUR / 2 }.part.grandpaActor
        // Half an hour before midnight. Picks are random, so at least one of up to 50 tries must
        // give an OutdoorHomeScene.
        assertTrue((1..50).any { grandpa.runNextScript(); grandpa.script is OutdoorHomeScene })
    }

    @Test
    fun inSomeVillagesHisChooserFeedsTheChickensFromTheBench() {
        // Each try builds a new, randomly set-up village; at least one of up to 40 must pick
        // GrandpaBenchActor.
        assertTrue((1..40).any {
            val grandpa = TestVillage { it.moment.localTime = 12 * HOUR }.part.grandpaActor
            grandpa.runNextScript()
            grandpa.script is GrandpaBenchActor
        })
    }

    @Test
    fun tiredHeRestsUntilHisMoodComesBackForScenes() {
        // A village with more roosters than hens: his chooser's heaviest option then feeds the
        // chickens from the bench, where with more hens it is a single action nearly every pick.
        val test = generateSequence { TestVillage { it.moment.localTime = 12 * HOUR } }.first { village ->
            ArrayList<Int>().also { types -> village.part.chickenFlock.forEachAnimal { types.add(it.getTypeId()) } }
                .count { it == ChickenFlock.HEN } < 3
        }.quiet()
        val grandpa = test.part.grandpaActor
        // Zero energy. Within 900 s the run must reach an OutdoorHomeScene that is not a single
        // action.
        grandpa.behavior.setEnergy(0f)
        grandpa.runNextScript()
        assertTrue(test.runUntil(900_000) { grandpa.script.let { it is OutdoorHomeScene && it !is GrandpaSingleAction } })
    }

    @Test
    fun afterASceneFinishesHeRestsAndThenPicksTheNext() {
        val test = village()
        val grandpa = test.part.grandpaActor
        grandpa.playAnimation("stretch")
        // playAnimation replaces his script with a GrandpaSingleAnimationScene, which the cast
        // requires.
        val scene = grandpa.script as GrandpaSingleAnimationScene
        assertTrue(test.runUntil(20_000) { !scene.isRunning })
        // Right after the scene ends, he must be in a DelayScript.
        assertTrue(grandpa.script is DelayScript)
        // The next state is either a scene or a new DelayScript; the !== check skips the ended
        // scene.
        assertTrue(test.runUntil(40_000) { grandpa.script is OutdoorHomeScene || grandpa.script is DelayScript && grandpa.script !== scene })
        val pause = grandpa.script
        // Waits for whatever comes next to replace this one, proving the pause ends.
        assertTrue(test.runUntil(40_000) { grandpa.script !== pause })
        assertTrue(grandpa.script is OutdoorHomeScene || grandpa.script is DelayScript, "${grandpa.script}")
    }

    @Test
    fun startMethodRunsTheSceneItNames() {
        val grandpa = village().part.grandpaActor
        grandpa.startAxe()
        assertTrue(grandpa.script is GrandpaWoodcutter)
        grandpa.startFishing(0)
        // The scene class depends on the season, not only on the method called.
        assertTrue(grandpa.script is GrandpaWinterFishingScene, "winter turns the fishing into ice fishing")
        grandpa.startTree(0)
        // startTree is checked by script name rather than by class.
        assertEquals("grandpa_single_animation", (grandpa.script as OutdoorHomeScene).getScriptName())
    }

    companion object {
        /**
         * Milliseconds in an hour, the unit localTime is set in.
         */
        private const val HOUR = 3_600_000L
    }
}
