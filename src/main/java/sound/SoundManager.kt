package sound

/** The village's sounds, loaded once by file name and shared by whoever plays them. */
class SoundManager {
    private val sounds = HashMap<String, Sound>()

    /**
     * The same name always returns the same Sound, so its flags and volume are shared.
     */
    fun loadSound(name: String): Sound = sounds.getOrPut(name) { Sound(name) }
}
