package testing

import app.character.VillageLifePart
import landscape.LandscapeContext
import rs.lib.mp.pixi.Stage
import scripting.Script
import stage.Actor
import yo.nativeland.village.VillageLandscape

/**
 * The village on the stand-in host, for tests: the landscape, its life part (attached unless
 * told not to) and its frame clock, with the animations of actors recorded frame by frame.
 */
class TestVillage(season: String = "summer", attach: Boolean = true, configure: (LandscapeContext) -> Unit = {}) {
    val stage = Stage()
    val context = LandscapeContext(stage)
    val landscape: VillageLandscape
    val part: VillageLifePart

    init {
        context.season.value = season
        configure(context)
        landscape = VillageLandscape(context)
        part = VillageLifePart(landscape, "village")
        if (attach) {
            part.preload()
            part.attach()
        }
    }

    /** Stops every actor's script and puts it back in its default pose, so a test runs its own script alone. */
    fun quiet(): TestVillage {
        for (actor in part.getContainer().children.filterIsInstance<Actor>()) {
            actor.stopAndThen {}
            val state = actor.spineObject?.getState() ?: continue
            state.clearTracks()
            actor.defaultAnimation?.let { state.setAnimation(0, it, true) }
        }
        return this
    }

    /** Runs the frames of the given time. */
    fun frames(ms: Long, frameMs: Long = FRAME_MS) {
        var elapsed = 0L
        while (elapsed < ms) {
            stage.ticker.advance(frameMs)
            elapsed += frameMs
        }
    }

    /** Runs frames until the condition holds; false when the time runs out first. */
    fun runUntil(maxMs: Long, condition: () -> Boolean): Boolean {
        var elapsed = 0L
        while (!condition()) {
            if (elapsed >= maxMs) return false
            stage.ticker.advance(FRAME_MS)
            elapsed += FRAME_MS
        }
        return true
    }

    /** Runs the script on the actor until it ends; false when it is still running after maxMs. */
    fun runToEnd(actor: Actor, script: Script, maxMs: Long = 600_000): Boolean {
        actor.runScript(script)
        return runUntil(maxMs) { !script.isRunning }
    }

    /** The animations the actor's track plays from now on, each once per start, in order. */
    fun record(actor: Actor, track: Int = 0): List<String> {
        val names = ArrayList<String>()
        var last: Any? = null
        stage.ticker.onTick.add {
            val entry = actor.spineObject?.getState()?.getCurrent(track)
            if (entry != null && entry !== last) names.add(entry.animationName)
            last = entry
        }
        return names
    }

    companion object {
        const val FRAME_MS = 33L
    }
}
