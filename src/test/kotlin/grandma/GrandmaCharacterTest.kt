/*
 * Checks that starting grandma picks a bench scene while it is dry, and a delay script when she is
 * started again after rain is set and 9000 ms of frames have run.
 */
package grandma

import grandma.scene.GrandmaSceneBase
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import scripting.DelayScript
import testing.TestVillage

class GrandmaCharacterTest {
    private val village = TestVillage().quiet()
    private val grandma = village.part.grandmaActor

    @Test
    fun sheGoesOutOnlyWhenItIsDry() {
        grandma.start()
        assertTrue(grandma.script is GrandmaSceneBase)
        village.context.weather.setRaining(true)
        village.frames(9000)
        // The second start picks her script again, now under the rain set above.
        grandma.start()
        assertTrue(grandma.script is DelayScript)
    }
}
