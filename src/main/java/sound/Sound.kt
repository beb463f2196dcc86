package sound

/**
 * A sound of the village. No audio device is driven here: playing, stopping and the pan are
 * recorded.
 */
class Sound(val name: String) {
    var pan = 0f
    var isPlaying = false
        private set
    var isLooping = false
        private set

    /**
     * Only the flags change; a later play replaces the loop flag, and stop leaves it as it was.
     */
    fun play(loop: Boolean = false) {
        isPlaying = true
        isLooping = loop
    }

    fun stop() {
        isPlaying = false
    }

    /** The loudness, from 0 to 1. */
    var volume = 1f
}
