package app.grandpa

import behavior.Mood
import stage.Actor

/**
 * Grandpa's everyday routine outside: no scene of its own exists, so he steps out and plays the
 * routine's one animation.
 */
@Suppress("FunctionName")
fun GrandpaRoutineScene(actor: Actor, mood: Mood, variant: Int = 0): OutdoorHomeScene =
    GrandpaSingleAnimationScene(actor, "mini_scene/scratch_head", variant)
