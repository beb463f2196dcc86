/*
 * Runs each of the three workout variants to the end on one village and one grandpa. It checks
 * that every listed exercise was played, that the last animation goes home and that grandpa is
 * hidden afterwards.
 */
package app.grandpa

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testing.TestVillage

class GrandpaWorkoutSceneTest {
    private val village = TestVillage().quiet()
    private val grandpa = village.part.grandpaActor

    @Test
    fun eachVariantDoesAllItsExercisesAndEndsIndoors() {
        val exercises = mapOf(
            0 to listOf("workout_1", "workout_2", "workout_3", "workout_4", "breath_after_workout"),
            1 to listOf("press_start", "press_finish", "workout_plank_start", "slopes", "wheel/wheel_start", "sit_up1", "moon_walk", "headstand"),
            // Yoga: the lotus, then the lotus with the face, in either order.
            2 to listOf("lotos_position_start", "lotos_position_finish", "lotos_face_start", "lotos_face_finish"),
        )
        for ((variant, names) in exercises) {
            // A fresh recording for each variant, so names from the previous variant cannot
            // satisfy containsAll.
            val played = village.record(grandpa)
            assertTrue(village.runToEnd(grandpa, GrandpaWorkoutScene(grandpa, variant, grandpa.behavior, 1)), "variant $variant")
            // containsAll ignores order and repeats, which is what lets the yoga pairs come in
            // either order.
            assertTrue(played.containsAll(names.map { "fitness/$it" }), "$variant: $played")
            assertTrue(played.last().startsWith("home_in"), "$variant: $played")
            assertFalse(grandpa.isVisible)
        }
    }
}
