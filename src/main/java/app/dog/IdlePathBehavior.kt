package app.dog

import action.GaitAction
import action.PauseAction
import action.ResetAction
import stage.Actor

/** The dog wanders the path network: it walks along the paths to a node picked at random and ends there. */
class IdlePathBehavior(actor: Actor) : DogFetchBehavior(actor) {
    override fun doStart() {
        super.doStart()
        val nodes = pathSet.indices.toList()
        // With no paths the dog only resets.
        if (nodes.isNotEmpty()) {
            enqueue(GaitAction("walk"))
            // The target is a pathSet index, each equally likely.
            enqueue(PauseAction(nodes[random.nextInt(nodes.size)]))
        }
        enqueue(ResetAction())
    }
}
