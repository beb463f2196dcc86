package probability

import util.MathUtils

/** Runs at most one of several actions, each with the chance its weight gives. */
object WeightedChoice {
    /** See MathUtils.runParallel: a draw past the weights (when they add up to less than 1) runs none. */
    fun run(vararg choices: Pair<Float, () -> Unit>) = MathUtils.runParallel(*choices)
}
