package randomness

import kotlin.random.Random

/** Draws numbers from a seeded sequence, so the same seed always gives the same order. */
class RandomSequence(seed: Int) {
    /**
     * A seeded Random: the same seed repeats the same numbers, and next throws for a bound of 0 or
     * less.
     */
    private val random = Random(seed)

    /** The next number from 0 to bound, bound excluded. */
    fun next(bound: Int): Int = random.nextInt(bound)
}
