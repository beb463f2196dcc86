package util

import kotlin.random.Random

object MathUtils {
    fun randomFloat(min: Float, max: Float): Float = min + Random.nextFloat() * (max - min)

    /**
     * An empty array or list throws IllegalArgumentException from nextInt(0).
     */
    fun <T> randomItem(items: Array<T>): T = items[Random.nextInt(items.size)]

    fun <T> randomItem(items: List<T>): T = items[Random.nextInt(items.size)]

    fun <T> pick(items: Array<T>): T = randomItem(items)

    @JvmName("pickItem")
    fun <T> Array<T>.pick(): T = randomItem(this)

    fun <T> List<T>.pick(): T = randomItem(this)

    /**
     * Runs at most one of the actions, each with the chance its weight gives: a draw in [0, 1)
     * (or in [0, total) when the weights add up to more than 1) picks the action whose share it
     * falls in; a draw past the weights runs none.
     */
    fun runParallel(vararg actions: Pair<Float, () -> Unit>) {
        val total = actions.sumOf { it.first.toDouble() }.toFloat()
        // With weights 0.2 and 0.3, a draw of 0.1 runs the first, 0.4 the second and 0.7 none.
        // With weights 2 and 2, the draw is in [0, 4), so one always runs.
        var draw = Random.nextFloat() * maxOf(1f, total)
        for ((weight, action) in actions) {
            if (draw < weight) {
                action()
                return
            }
            draw -= weight
        }
    }
}
