/*
 * Plays one looping sound at a time: play stops the current sound before starting the next, and
 * every event received switches to rain, whatever its value.
 */
package app.character

import events.EventBus
import sound.Sound

/** The village's background sound: birds, or the rain while it rains. */
class AmbientController(private val part: VillageLifePart) : EventBus.EventListener {
    var sound: Sound = Sound(BIRDS)
        private set

    /**
     * The birds start as soon as the controller is built.
     */
    init {
        sound.play(true)
    }

    override fun onEvent(value: Any) = play(RAIN)

    fun play(name: String) {
        sound.stop()
        sound = Sound(name).also { it.play(true) }
    }

    companion object {
        const val BIRDS = "village/ambient_birds.ogg"
        const val RAIN = "village/ambient_rain.ogg"
    }
}
