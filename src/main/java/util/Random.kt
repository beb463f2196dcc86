package util

/** A random source with the ranges the scripts ask for; upper bounds are excluded. */
class Random(seed: Long = System.nanoTime()) {
    /**
     * Every draw comes from one seeded source, so the same seed repeats the same sequence.
     */
    private val source = kotlin.random.Random(seed)

    /**
     * The Int seed is widened, so 5 and 5L give the same sequence.
     */
    constructor(seed: Int) : this(seed.toLong())

    /**
     * until must be positive, and from below until, or the source throws IllegalArgumentException.
     */
    fun nextInt(until: Int): Int = source.nextInt(until)

    fun nextInt(from: Int, until: Int): Int = source.nextInt(from, until)

    fun nextIntInRange(from: Int, until: Int): Int = source.nextInt(from, until)

    fun nextIntRange(from: Int, until: Int): Int = source.nextInt(from, until)

    fun nextFloat(): Float = source.nextFloat()

    fun nextBoolean(): Boolean = source.nextBoolean()

    fun nextLong(from: Long, until: Long): Long = source.nextLong(from, until)

    fun nextDouble(from: Double, until: Double): Double = source.nextDouble(from, until)


    /** A number of the range, both ends included. */
    fun nextInt(range: IntRange): Int = source.nextInt(range.first, range.last + 1)
}
