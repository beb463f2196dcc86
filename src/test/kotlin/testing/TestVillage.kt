package testing

import animal.AnimalScript
import app.character.VillageLifePart
import events.EventBus
import geom.Vec2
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
        // The season and configure are applied before the landscape is built, so it sees them.
        context.season.value = season
        configure(context)
        landscape = VillageLandscape(context)
        part = VillageLifePart(landscape, "village")
        // Without attach, the part is neither preloaded nor attached.
        if (attach) {
            part.preload()
            part.attach()
        }
    }

    /** Stops every actor's script and puts it back in its default pose, so a test runs its own script alone. */
    fun quiet(): TestVillage {
        for (actor in part.getContainer().children.filterIsInstance<Actor>()) {
            actor.stopAndThen {}
            // An actor without a spine object is still stopped; only its tracks are not reset.
            val state = actor.spineObject?.getState() ?: continue
            state.clearTracks()
            // The default animation is set to loop.
            actor.defaultAnimation?.let { state.setAnimation(0, it, true) }
        }
        return this
    }

    /** Quiet, then quiet again after a frame, as the attach may have left the dog a call for grandpa's game. */
    fun settled(): TestVillage = quiet().apply { frames(FRAME_MS) }.quiet()

    /** Takes grandpa's fishing off the bus: stopped by quiet(), it leaves its state posted. */
    fun clearFishing() = part.scenes().stopEvent("fishing")

    /** The position of the path node. */
    fun node(index: Int): Vec2 = part.pathSet.getNode(index).position

    /** The values of the interaction answers posted on the bus from now on, by the sender when one is given. */
    fun answers(sender: Any? = null): List<Int> = ArrayList<Int>().also { list ->
        part.effectScheduler.subscribe("interaction_response", object : EventBus.EventListener {
            override fun onEvent(value: Any) {
                val message = value as EventBus.EventMessage
                if (sender == null || message.sender === sender) list.add(message.value)
            }
        })
    }

    /** Runs the frames of the given time. */
    fun frames(ms: Long) {
        runUntil(ms) { false }
    }

    /** Runs frames until the condition holds; false when the time runs out first. */
    fun runUntil(maxMs: Long, condition: () -> Boolean): Boolean {
        var elapsed = 0L
        while (!condition()) {
            // The condition is checked before each frame, so one that holds at once runs no frame.
            // frames(100) runs four frames, 132 ms, since each frame is a whole FRAME_MS.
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
        // One entry per started track entry, read once a tick. An animation begun and replaced
        // within one frame is missed; a restart of the same name is listed again.
        stage.ticker.onTick.add {
            val entry = actor.spineObject?.getState()?.getCurrent(track)
            if (entry != null && entry !== last) names.add(entry.animationName)
            last = entry
        }
        return names
    }

    companion object {
        /**
         * 33 ms a frame, about 30 frames a second.
         */
        const val FRAME_MS = 33L
    }
}

/** An animal's script that queues, when it starts, the commands its setup adds. */
class Runner(actor: Actor, private val setup: Runner.() -> Unit) : AnimalScript("runner", actor) {
    /**
     * setup runs with the Runner as its receiver, each time the script starts.
     */
    override fun doStart() = setup()
}
