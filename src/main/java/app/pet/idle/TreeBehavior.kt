package app.pet.idle

import action.ResetAction
import kotlin.random.Random
import stage.Actor
import time.Clock

/**
 * The cat at the tree: it climbs up, sits in the branches a while, now and then catches a bird up
 * there, and climbs down again.
 */
class TreeBehavior(actor: Actor) : CatScript(actor) {
    override fun doStart() {
        setDisappearOnFinish(false)
        addCmd(ChangePoseTask(Pose.STAND))
        addPlayAnimationDefault("scene/tree/up")
        // One to three idles up in the tree.
        repeat(1 + Random.nextInt(3)) {
            addPlayAnimationDefault("scene/tree/idle")
        }
        // A bird is caught in about 3 of 10 climbs.
        if (Random.nextFloat() < 0.3f) addPlayAnimationDefault("scene/tree/up_catch_bird")
        addPlayAnimationDefault("scene/tree/down")
        addCmd(ResetAction())
    }

    override fun doFinish() {
        // Recorded every time the script finishes.
        village().cat.lastTreeTime = Clock.now()
    }
}
