/*
 * Runs GrandpaKite under winds of 3, -3 and 0, each in its own village. Between 8 and 20 s into
 * the scene it measures the kite, taken as grandpa's first LandscapeActor child. It sums the
 * kite's x offset from him and keeps its highest rise above him. It then checks the order of his
 * animations and that the kite is disposed of by the end.
 */
package app.grandpa

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testing.TestVillage
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.sign

class GrandpaKiteTest {
    @Test
    fun theKiteRisesDownwindAndIsReeledInBeforeHeGoesHome() {
        for (wind in listOf(3f, -3f, 0f)) {
            val village = TestVillage { it.windSpeed = wind }.quiet()
            val grandpa = village.part.grandpaActor
            val played = village.record(grandpa)
            val scene = GrandpaKite(grandpa, 0)
            grandpa.runScript(scene)
            // The kite must exist as soon as runScript returns, since it is looked up before any
            // frame runs.
            val kite = grandpa.children.filterIsInstance<LandscapeActor>().first()
            // While he runs with it: how far the kite lies downwind of him in all, and how high it rises (y grows downwards).
            var downwind = 0f
            var height = Float.NEGATIVE_INFINITY
            village.stage.ticker.onTick.add {
                // Only this window counts, the stretch while he runs with the kite.
                if (scene.elapsedTime in 8f..20f) {
                    downwind += kite.worldX - grandpa.worldX
                    height = maxOf(height, grandpa.worldY - kite.worldY)
                }
            }
            assertTrue(village.runUntil(120_000) { !scene.isRunning })
            assertCourse(scene, played, "stand", "run/0", "walk/0", "stand")
            // With wind, the summed offset must share the wind's sign and the kite must rise more
            // than 50. With no wind it must stay below him, so height is negative.
            if (wind != 0f) assertTrue(sign(downwind) == sign(wind) && height > 50f, "wind $wind: $downwind, $height")
            else assertTrue(height < 0f, "no wind: $height")
            assertTrue(kite.isDisposed())
        }
    }
}
