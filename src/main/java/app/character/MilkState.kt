package app.character

import geom.Vec2

/**
 * The cat's milk bowl by the house's door: how much milk it holds (0 empty, 1 full) and whether a
 * cat drinks from it now (busy).
 */
class MilkState {
    private var milk = 0f
    var busy = false

    val amount: Float
        get() = milk

    /** Whether there is milk to drink. */
    val available: Boolean
        get() = milk > 0f

    fun setAmount(value: Float) {
        milk = value.coerceIn(0f, 1f)
    }

    fun fill() = setAmount(1f)

    companion object {
        /** Where the bowl stands from the door's path node (2): x, then depth. */
        val position = Vec2(45f, 30f)
    }
}
