package stage

import app.character.ScriptBase
import geom.Vec2
import rs.lib.mp.pixi.PointerEvent
import rs.core.event.Signal
import rs.lib.mp.spine.SpineSkeleton
import landscape.LandscapeView
import rs.lib.mp.gl.actor.SpineActor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject
import scripting.Script
import util.DirectionUtils

/**
 * A figure of the landscape: a spine body placed in the world that runs one script at a time on
 * the landscape's frame clock.
 */
open class Actor(val landscapeView: LandscapeView?, body: DisplayObject) : SpineActor(body) {
    enum class ScaleMode { DEFAULT, BY_ANIMATION }

    constructor(landscapeView: LandscapeView?) : this(landscapeView, SpineObject(landscapeView?.getContext(), landscapeView?.getStage()?.spineLoader))

    var script: Script? = null
    var scaleMode = ScaleMode.DEFAULT
    private var walkSpeed = 80f
    private var runSpeedValue = 240f

    private var speedLimitValue = 300f

    /** The fastest the actor moves, in world units a second. */
    val speedLimit: Float
        get() = speedLimitValue

    /** How far from a point the actor counts as there, in world units. */
    var approachRadius = 1f
    private val pending = ArrayList<() -> Unit>()
    /**
     * A stored lambda, so dispose can remove the same reference from the ticker.
     */
    private val onFrame: (Long) -> Unit = { runPending() }

    /** Whether this actor is the one the debug tools follow: there are none here. */
    fun isDebugTarget(): Boolean = false

    /** Whether the body has animations to turn round with; without them a turn is a flip. Every body here has. */
    fun canFlip(): Boolean = true

    /** Told with this actor once its body is loaded; the stand-in body is ready at once. */
    var onLoad: ((Actor) -> Unit)? = null
        set(value) {
            field = value
            // The new callback runs at once, so one set after the body is ready still runs;
            // setting null calls nothing.
            value?.invoke(this)
        }

    init {
        // Listens for the actor's whole life; dispose removes it. Without a landscape view nothing
        // listens, and posted actions never run.
        landscapeView?.getContext()?.ticker?.onTick?.add(onFrame)
    }

    /** Walking speed, world units a second; the scripts ask for it under several names. */
    val baseSpeed: Float
        get() = walkSpeed

    fun getBaseWalkSpeed(): Float = walkSpeed

    fun baseWalkSpeed(): Float = walkSpeed

    fun getWalkVelocity(): Float = walkSpeed

    fun speed(): Float = walkSpeed

    fun getSpeed(): Float = walkSpeed

    fun maxSpeed(): Float = walkSpeed

    fun setMaxSpeed(value: Float) {
        walkSpeed = value
    }

    /** Running speed, world units a second. */
    val runSpeed: Float
        get() = runSpeedValue

    fun getBaseRunSpeed(): Float = runSpeedValue

    fun baseRunSpeed(): Float = runSpeedValue

    fun getRunVelocity(): Float = runSpeedValue

    fun setRunSpeed(value: Float) {
        runSpeedValue = value
    }

    fun setSpeedLimit(value: Float) {
        speedLimitValue = value
    }

    /** The x at which the actor stands just off the screen on the side the direction faces. */
    fun getCenterXOffViewport(direction: Int, z: Float = worldZ): Float {
        // Half of screenWidth past the stage edge hides the centre: with a stage 800 wide and
        // screenWidth 100, RIGHT gives 850 and any other direction -50.
        val half = screenWidth / 2f
        return if (direction == DirectionUtils.RIGHT) (landscapeView?.getStage()?.width ?: 0f) + half else -half
    }

    fun onLoaded(callback: (Actor) -> Unit) {
        callback(this)
    }

    /** Runs the action on the next frame, outside the current call. */
    fun post(action: () -> Unit) {
        pending.add(action)
    }

    fun runWhenReady(action: (Actor) -> Unit) = post { action(this) }

    private fun runPending() {
        if (pending.isEmpty()) return
        // Copied and cleared before running, so actions posted by these actions wait for the next
        // frame.
        val actions = pending.toList()
        pending.clear()
        for (action in actions) {
            // An action that disposes the actor stops the rest of this batch.
            if (!isDisposed) action()
        }
    }

    /** Cancels the running script and starts the given one on the landscape's frame clock; a locked running script stays. */
    fun runScript(s: Script) {
        // A running, locked ScriptBase is kept, and the new script is never started.
        if ((script as? ScriptBase)?.let { it.isRunning && it.isLocked } == true) return
        val old = script
        // Set before the cancel, so finish listeners of the old script already see the new one as
        // current.
        script = s
        old?.cancel()
        // A script that has its own ticker keeps it; others run on the landscape's clock.
        if (s.getTicker() == null) s.setTicker(landscapeView?.getContext()?.ticker)
        // If s was the old script, it has just been cancelled and starts afresh.
        s.start()
    }

    /** Cancels the running script and what was posted for the next frame, then runs the action. */
    fun stopAndThen(action: () -> Unit) {
        val old = script
        script = null
        // Cleared before the cancel, so actions that the old script's finish listeners post now
        // still run next frame.
        pending.clear()
        old?.cancel()
        action()
    }

    protected open fun doDispose() {}

    override fun dispose() {
        // Runs first, while the script and the frame listener are still in place.
        doDispose()
        landscapeView?.getContext()?.ticker?.onTick?.remove(onFrame)
        val old = script
        script = null
        // The field is cleared first, so finish listeners see no script; anything they post is
        // dropped on the next line.
        old?.cancel()
        pending.clear()
        super.dispose()
    }


    /** The body: the spine skeleton the actor shows. */
    fun getBody(): SpineObject = spineObject

    /** Whether the actor shows its pivot, or its scripts log what they hear: only the LogFlags turn these on. */
    fun isPivotVisible(): Boolean = false

    fun isLoggingEnabled(): Boolean = false

    /** The skeleton of the actor's body. */
    fun skeleton(): SpineSkeleton = spineObject.getSkeleton()


    /** Told of every tap on the actor. */
    val onTap = Signal<PointerEvent>()


    /** Runs the action once the body is ready; the same as runWhenReady. */
    fun doWhenReady(action: (Actor) -> Unit) = runWhenReady(action)

    /**
     * Shows the body afresh after its skeleton was swapped. The swap itself (SpineObject.setSkeleton)
     * starts the tracks again when the skeleton is another one; the stand-in has nothing to redraw.
     */
    fun refresh() {}


    /** The same as isDebugTarget(). */
    fun isDebug(): Boolean = isDebugTarget()

    /** The body: the same as spineObject. */
    val spine: SpineObject
        get() = spineObject


    /** The skeleton of the actor's body; the same as skeleton(). */
    fun getSkeleton(): SpineSkeleton = skeleton()

    /** Whether the debug tools follow this actor; the same as isDebugTarget(). */
    fun isDebugMode(): Boolean = isDebugTarget()


    /** Where a bone of the body is in the world (x, y): the stand-in skeleton keeps every bone at the actor's position. */
    fun bonePosition(bone: String): Vec2 = Vec2(worldX, worldY)


    /**
     * Where a slot of the body is in the world (x, y). The stand-in skeleton has no bones, so
     * every slot sits at the actor's own point.
     */
    fun slotPosition(slot: String): Vec2 = Vec2(worldX, worldY)
}
