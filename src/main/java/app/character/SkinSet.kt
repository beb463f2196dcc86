package app.character

/** The skins grandpa wears in the village's region: the everyday one. */
class SkinSet(private val default: String) {
    /**
     * Returns the skin given at construction; nothing here changes it.
     */
    fun defaultSkin(): String = default
}
