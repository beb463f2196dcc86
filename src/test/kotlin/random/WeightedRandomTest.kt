/*
 * Checks that WeightedRandom picks values in proportion to their weights and that it rejects
 * weight sets with nothing positive to pick from. A fixed seed makes the proportion test give the
 * same counts every run.
 */
package random

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.random.Random

class WeightedRandomTest {
    @Test
    fun picksInProportionToTheWeightsAndNeverAWeightOfNothing() {
        val picker = WeightedRandom(arrayOf(1f to "sit", 0f to "never", 3f to "feed"), Random(5))
        val counts = List(4000) { picker.next() }.groupingBy { it }.eachCount()
        assertEquals(setOf("sit", "feed"), counts.keys)
        // Weights 1 and 3 out of 4 give about 3000 feeds in 4000 draws, so 2800 to 3200 allows for
        // spread.
        assertTrue(counts.getValue("feed") in 2800..3200, "$counts")
    }

    @Test
    fun refusesWeightsWithNothingToPick() {
        assertThrows(IllegalArgumentException::class.java) { WeightedRandom(arrayOf(0f to 1, 0f to 2)) }
        // A negative weight is refused even though another weight is positive.
        assertThrows(IllegalArgumentException::class.java) { WeightedRandom(arrayOf(-1f to 1, 2f to 2)) }
        assertThrows(IllegalArgumentException::class.java) { WeightedRandom(emptyArray<Pair<Float, Int>>()) }
    }
}
