package app.anim

/** Names of the animations that take a character out of the house and back in. */
object AnimNames {
    /**
     * Order matters: index 0 is empty-handed, index 1 carries an object.
     */
    private val indoorToOutdoor = arrayOf("home_out/default", "home_out/with_object")
    private val outdoorToIndoor = arrayOf("home_in/default", "home_in/with_object")

    /** Leaving the house: empty-handed, then carrying an object. */
    fun getIndoorToOutdoor(): Array<String> = indoorToOutdoor

    /**
     * This returns the same array as getIndoorToOutdoor, under another name.
     */
    fun homeOutAnims(): Array<String> = indoorToOutdoor

    fun getOutdoorToIndoor(): Array<String> = outdoorToIndoor
}
