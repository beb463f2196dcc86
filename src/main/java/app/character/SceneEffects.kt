package app.character

import events.EventBus
import rs.lib.mp.pixi.DisplayObject

/**
 * The weather effects shown over the village. The life part schedules the rain on its effects bus
 * when it starts raining; once the rain is posted the rain effect is shown, and it goes when the
 * rain is taken off the bus, and the birds are heard again. The bus's scheduled entries advance on
 * the landscape's frames.
 */
class SceneEffects(private val part: VillageLifePart) : EventBus.EventListener {
    private var rain: DisplayObject? = null
    /**
     * Kept in a field so dispose removes the same lambda instance that init added; a fresh lambda
     * would not match it.
     */
    private val onFrame: (Long) -> Unit = { deltaMs -> frame(deltaMs) }

    override fun onEvent(value: Any) {
        // Every message received is cast to EventMessage. The null check stops a repeated rain
        // message from adding a second effect.
        if ((value as EventBus.EventMessage).name == RAIN && rain == null) {
            rain = DisplayObject().also {
                it.name = RAIN_EFFECT
                part.getContainer().addChild(it)
            }
        }
    }

    private fun frame(deltaMs: Long) {
        // Advancing first means an entry that expires this frame removes the rain in the same
        // frame.
        part.effectScheduler.advance(deltaMs)
        // The birds come back only after a rain effect was actually shown and then ended.
        if (rain != null && !part.effectScheduler.contains(RAIN)) {
            removeRain()
            part.ambientController.play(AmbientController.BIRDS)
        }
    }

    private fun removeRain() {
        rain?.let { part.getContainer().removeChild(it) }
        rain = null
    }

    fun dispose() {
        // Unhooks in the reverse order of init, then drops any rain still shown.
        part.getLandscapeView().getContext().ticker.onTick.remove(onFrame)
        part.effectScheduler.unsubscribe(this)
        removeRain()
    }

    /**
     * Properties and init blocks run in textual order, so onFrame is already assigned when it is
     * added here.
     */
    init {
        part.effectScheduler.subscribe(RAIN, this)
        part.getLandscapeView().getContext().ticker.onTick.add(onFrame)
    }

    companion object {
        const val RAIN = "rain"
        const val RAIN_EFFECT = "rain_effect"
    }
}
