package random

import kotlin.random.Random

/**
 * Picks one of the values given, each with a chance in proportion to its weight: the pairs are
 * (weight, value).
 */
class WeightedRandom<T>(private val options: Array<Pair<Float, T>>, private val random: Random = Random) {
    init {
        // A weight of zero is allowed; such a value is never picked.
        require(options.isNotEmpty() && options.all { it.first >= 0f } && options.any { it.first > 0f }) {
            "WeightedRandom needs at least one positive weight and none negative"
        }
    }

    fun next(): T {
        var draw = random.nextFloat() * options.sumOf { it.first.toDouble() }.toFloat()
        for ((weight, value) in options) {
            // Strictly below, so a weight of zero never wins.
            if (draw < weight) return value
            draw -= weight
        }
        // Float rounding can leave the draw past every weight; the last positive weight takes it.
        return options.last { it.first > 0f }.second
    }

    fun pick(): T = next()
}
