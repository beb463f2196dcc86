package stage

import landscape.LandscapeView
import rs.lib.mp.gl.actor.SpineActor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject
import scripting.Script

/**
 * A figure of the landscape: a spine body placed in the world that runs one script at a time on
 * the landscape's frame clock.
 */
open class Actor(val landscapeView: LandscapeView?, body: DisplayObject) : SpineActor(body) {
    enum class ScaleMode { DEFAULT, BY_ANIMATION }

    constructor(landscapeView: LandscapeView?) : this(landscapeView, SpineObject(landscapeView?.getContext(), null))

    var script: Script? = null
    var scaleMode = ScaleMode.DEFAULT
    private var walkSpeed = 80f
    private var runSpeedValue = 240f

    /** The fastest the actor moves, in world units a second. */
    var speedLimit = 300f

    /** How far from a point the actor counts as there, in world units. */
    var approachRadius = 1f
    private val pending = ArrayList<() -> Unit>()
    private val onFrame: (Long) -> Unit = { runPending() }

    private var debugTarget = false
    private var flippable = true

    /** Whether this actor is the one the debug tools follow. */
    fun isDebugTarget(): Boolean = debugTarget

    fun setDebugTarget(value: Boolean) {
        debugTarget = value
    }

    /** Whether the body has animations to turn round with; without them a turn is a flip. */
    fun canFlip(): Boolean = flippable

    fun setCanFlip(value: Boolean) {
        flippable = value
    }

    /** Told with this actor once its body is loaded; the stand-in body is ready at once. */
    var onLoad: ((Actor) -> Unit)? = null
        set(value) {
            field = value
            value?.invoke(this)
        }

    init {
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
        speedLimit = value
    }

    /** The x at which the actor stands just off the screen on the side the direction faces. */
    fun getCenterXOffViewport(direction: Int, z: Float = worldZ): Float {
        val half = screenWidth / 2f
        return if (direction == 1) (landscapeView?.getStage()?.width ?: 0f) + half else -half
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
        val actions = pending.toList()
        pending.clear()
        for (action in actions) {
            if (!isDisposed) action()
        }
    }

    /** Cancels the running script and starts the given one on the landscape's frame clock. */
    fun runScript(s: Script) {
        val old = script
        script = s
        old?.cancel()
        if (s.getTicker() == null) s.setTicker(landscapeView?.getContext()?.ticker)
        s.start()
    }

    /** Cancels the running script, then runs the action. */
    fun stopAndThen(action: () -> Unit) {
        val old = script
        script = null
        old?.cancel()
        action()
    }

    protected open fun doDispose() {}

    override fun dispose() {
        doDispose()
        landscapeView?.getContext()?.ticker?.onTick?.remove(onFrame)
        val old = script
        script = null
        old?.cancel()
        pending.clear()
        super.dispose()
    }
}
