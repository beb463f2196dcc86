package app.character

import geom.Vec2

/**
 * The cat's milk bowl by the house's door: how much milk it holds (0 empty, 1 full) and whether a
 * cat drinks from it now (busy).
 */
class MilkState {
    private var milk = 0f

    /** Whether a cat drinks from the bowl now; the bowl counts as empty once a drink ends with no milk left. */
    var busy = false
        set(value) {
            field = value
            // Ending a drink with the bowl empty ends availability. While a drink runs, the bowl
            // stays available even after the milk is gone.
            if (!value && milk <= 0f) available = false
        }

    val amount: Float
        get() = milk

    /**
     * Whether there is milk to drink: from the time milk is poured until the drink that empties the
     * bowl has ended, so the drinking cat still finishes when the last of it is gone.
     */
    var available = false
        private set

    fun setAmount(value: Float) {
        // Clamped to 0..1, so 1.5 stores 1 and -0.2 stores 0.
        milk = value.coerceIn(0f, 1f)
        // When the milk runs out during a drink, available stays set so the drinker can finish.
        // The busy setter clears it once the drink ends.
        if (milk > 0f) available = true else if (!busy) available = false
    }

    fun fill() = setAmount(1f)

    companion object {
        /** Where the bowl stands from the door's path node (2): x, then depth. */
        val position = Vec2(45f, 30f)
    }
}
