package app.character

/** The skins grandpa wears in the village's region: the everyday one and all of them. */
class SkinSet(val skins: List<String>, private val default: String) {
    fun defaultSkin(): String = default
}
