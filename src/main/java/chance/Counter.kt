package chance

/** Counts down a number of turns: tick() is true while turns are left, then false for good. */
class Counter(private var remaining: Int) {
    fun tick(): Boolean {
        // A start of zero or less gives false at once; remaining never goes below zero.
        if (remaining <= 0) return false
        remaining--
        return true
    }
}
