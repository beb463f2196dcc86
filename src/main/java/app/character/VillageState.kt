package app.character

/**
 * What the cat's spots ask of the village: whether the yard by the house is open to the cat, the
 * milk in its bowl and whether someone else stands at the bowl.
 */
class VillageState(private val milk: MilkState) {
    /** Where the bowls stand: x offsets from the door's path node (2), the dog's and the cat's. */
    class Config(private val positions: Array<Float>) {
        fun positions(): Array<Float> = positions
    }

    /**
     * Open and unoccupied until told otherwise.
     */
    private var open = true
    private var occupied = false

    fun isOpen(): Boolean = open

    fun setOpen(value: Boolean) {
        open = value
    }

    fun isOccupied(): Boolean = occupied

    fun setOccupied(value: Boolean) {
        occupied = value
    }

    fun hasMilk(): Boolean = milk.available

    companion object {
        /**
         * The dog's bowl stands at -40. The cat's follows MilkState's bowl position, read once
         * when the companion is first used.
         */
        private val CONFIG = Config(arrayOf(-40f, MilkState.position.x()))

        fun config(): Config = CONFIG
    }
}
