/*
 * Sets up a test scene that only sends grandpa home. doStart queues home-in, stop, HomeInState and
 * reset, and onQueueEmpty adds nothing after them. onStarted creates a hidden firewood actor; once
 * loaded, attachActor adds it to the village root unless the village is already ready.
 */
package app.grandpa

import app.character.TurnableCharacter
import action.ResetAction
import action.StopAction
import behavior.Mood
import stage.Actor

/**
 * The base class always gets index 1, whatever index is passed.
 */
class TestbedScene(actor: Actor, mood: Mood, index: Int) : OutdoorHomeScene("grandpa_testbed", actor, 1) {
    private val priority = 1

    companion object {
        private fun attachActor(c: TestbedScene, actor: Actor, loaded: Actor) {
            var village = c.village
            if (village.isReady) return
            village.root.addChild(actor)
        }
    }

    /**
     * Always opens with state 2.
     */
    override fun pickOpenState(): Int {
        return 2
    }

    override fun onQueueEmpty() {
        // Intentionally empty.
    }

    override fun doStart() {
        addIdleTasks()
    }

    private fun addIdleTasks() {
        addHomeIn()
        addCmd(StopAction())
        addCmd(HomeInState())
        addCmd(ResetAction())
    }

    override fun onStarted() {
        super.onStarted()
        val firewood = Actor(landscapeView)
        firewood.setVisible(false)
        firewood.name = "firewood"
        firewood.setFolder("grandpa")
        firewood.setSkin("grandpa")
        firewood.setSkeletons(arrayOf("firewood.skel"))
        firewood.setDefaultAnimation("animation")
        firewood.scale = 1.0f
        firewood.onLoaded { e -> attachActor(this, firewood, e) }
    }

    init {
        // Set at construction, before any command runs.
        this.setIgnoreDirection(true)
    }
}
