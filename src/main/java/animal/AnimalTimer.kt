package animal

import time.Clock

/** Counts the time an animal spends in a state: it counts only while resumed. */
class AnimalTimer(private val clock: () -> Long = Clock::now) {
    /**
     * -1 marks a paused timer; isRunning reads it.
     */
    private var resumedAt = -1L
    private var countedMs = 0L

    val isRunning: Boolean
        get() = resumedAt >= 0

    fun resume() {
        // Resuming a running timer does nothing, so the stretch keeps its start.
        if (!isRunning) resumedAt = clock()
    }

    fun pause() {
        if (!isRunning) return
        // Resumed at 1000 and paused at 3500, this adds 2500 ms.
        countedMs += clock() - resumedAt
        resumedAt = -1L
    }

    /** The milliseconds counted so far, with the running stretch. */
    fun elapsedMs(): Long = countedMs + if (isRunning) clock() - resumedAt else 0L

    fun reset() {
        countedMs = 0L
        // A running timer restarts its stretch from now, counting on from zero.
        if (isRunning) resumedAt = clock()
    }
}
