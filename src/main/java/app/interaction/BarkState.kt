package app.interaction

import app.character.ScriptBase
import kotlin.random.Random

/**
 * Grandma calls out to grandpa beside her on the bench: the second script (grandma) plays one of
 * her wake-up calls, the first (grandpa) starts up at it.
 */
class BarkState(first: ScriptBase, second: ScriptBase, mode: Mode) :
    JointAnimationState(first, second, mode, "bench/bench_sleep_reaction", CALLS.random(Random))

/**
 * Grandma's calls. Each BarkState picks one when it is made, each equally likely.
 */
private val CALLS = listOf(
    "bench/wake_up_grandpa",
    "bench/wake_up_grandpa2",
    "bench/wake_up_grandpa3",
    "bench/wake_up_grandpa4",
)
