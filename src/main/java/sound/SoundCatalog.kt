package sound

/** The names of the street's sounds, by their number. */
object SoundCatalog {
    private val names = listOf("car_pass", "car_horn", "truck_pass", "bike_bell", "bus_engine", "bus_applause", "bus_ouch")

    /**
     * Throws IndexOutOfBoundsException for a number outside 0 to 6.
     */
    fun nameAt(index: Int): String = names[index]
}
