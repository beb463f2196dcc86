package util

import kotlin.random.Random

/**
 * Directions are numbers: 1 faces left, 2 faces right (towards larger x); 3 leads up to the next
 * level and 4 down to the previous one.
 */
object DirectionUtils {
    const val LEFT = 1
    const val RIGHT = 2
    const val UP = 3
    const val DOWN = 4

    /** -1 for left, +1 for right. */
    fun sign(direction: Int): Int = if (direction == LEFT) -1 else 1

    fun toSign(direction: Int): Int = sign(direction)

    fun getSign(direction: Int): Int = sign(direction)

    fun dirSign(direction: Int): Int = sign(direction)

    /**
     * Zero counts as RIGHT.
     */
    fun fromSign(sign: Int): Int = if (sign < 0) LEFT else RIGHT

    /**
     * Unknown values throw rather than map to a side.
     */
    fun opposite(direction: Int): Int = when (direction) {
        RIGHT -> LEFT
        LEFT -> RIGHT
        UP -> DOWN
        DOWN -> UP
        else -> throw IllegalArgumentException("Unexpected direction=$direction")
    }

    fun flip(direction: Int): Int = opposite(direction)

    fun isVertical(direction: Int): Boolean = direction == UP || direction == DOWN

    fun nameOf(direction: Int): String = when (direction) {
        RIGHT -> "right"
        LEFT -> "left"
        UP -> "up"
        DOWN -> "down"
        else -> "unknown($direction)"
    }

    fun toName(direction: Int): String = nameOf(direction)

    /**
     * LEFT or RIGHT only, each half the time.
     */
    fun randomDirection(): Int = if (Random.nextBoolean()) RIGHT else LEFT
}
