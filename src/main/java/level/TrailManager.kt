package level

import animal.AnimalScript
import app.character.ScriptBase

/**
 * The animals' ways through the village's levels: the level areas they may wander to, the queue
 * that lets one animal at a time onto a trail, and the spots the animals hold.
 */
class TrailManager(levels: LevelMap) {
    /**
     * Lets one animal at a time enter its level: the first in line enters at once, each next one
     * once the animal before it has finished its script. Scripts that ended while waiting are
     * skipped.
     */
    class TrailQueue {
        private val waiting = ArrayDeque<AnimalScript>()
        private var current: AnimalScript? = null

        val size: Int
            get() = waiting.size

        fun enqueue(script: AnimalScript) {
            waiting.addLast(script)
            next()
        }

        private fun next() {
            // While the current script runs, a new one only waits; the current one's finish signal
            // calls next again.
            if (current?.isRunning == true) return
            current = null
            while (waiting.isNotEmpty()) {
                val script = waiting.removeFirst()
                // Scripts that ended while waiting are dropped, not entered.
                if (!script.isRunning) continue
                current = script
                // Hooked before enter, so the queue moves on whenever this script finishes.
                script.onFinishSignal.add { next() }
                script.enter()
                return
            }
        }
    }

    private val areas = listOf(LevelInfo.LevelType.BENCH, LevelInfo.LevelType.TREE, LevelInfo.LevelType.BACKYARD)
        .map { LevelArea(levels.getLevel(it)) }
    private val trailQueue = TrailQueue()
    private val holders = HashMap<String, ScriptBase>()

    fun levelAreas(): List<LevelArea> = areas

    fun queue(): TrailQueue = trailQueue

    /** Whether no other running script holds the spot of that name. */
    fun isFree(spot: String, script: ScriptBase): Boolean {
        val holder = holders[spot]
        // A holder that stopped running no longer blocks the spot.
        return holder == null || holder === script || !holder.isRunning
    }

    /** Holds the spot for the script, which lets go of any other spot it held. */
    fun take(spot: String, script: ScriptBase) {
        // A script holds at most one spot: taking a new one frees its old one.
        holders.values.removeAll { it === script }
        holders[spot] = script
    }

    fun release(spot: String, script: ScriptBase) {
        // Only the holder can free a spot; a call by any other script does nothing.
        if (holders[spot] === script) holders.remove(spot)
    }

    /**
     * A holder that stopped running reads as no holder.
     */
    fun holderOf(spot: String): ScriptBase? = holders[spot]?.takeIf { it.isRunning }
}
