package app.grandpa

import action.AnimationAction

/** Grandpa stretches before he sets to work. */
class PrepareAction : AnimationAction("stretch") {
    /**
     * Named "prepare" in the queue rather than after its animation.
     */
    override fun getName(): String = "prepare"
}
