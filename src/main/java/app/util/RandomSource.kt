package app.util

import kotlin.random.Random

/** Seeds for the scenes' own random sequences: each call gives a new seed. */
object RandomSource {
    private val seeds = Random(System.nanoTime())

    fun nextSeed(): Long = seeds.nextLong()
}
