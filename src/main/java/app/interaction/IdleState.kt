package app.interaction

import app.character.ScriptBase

/** The two sit together on the bench: each of the scripts plays its idle on the bench once. */
class IdleState(first: ScriptBase, second: ScriptBase, mode: Mode) :
    JointAnimationState(first, second, mode, "bench/bench_idle_1", "bench/idle")
