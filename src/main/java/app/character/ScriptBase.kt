package app.character

import app.interaction.ActionState
import action.AnimationAction
import action.CallbackCmd
import action.SceneAction
import action.WaitCmd
import events.EventBus
import geom.Vec2
import geom.Vec3
import landscape.LandscapeView
import level.LevelMap
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scripting.Script
import sound.Sound
import stage.Actor
import util.DirectionUtils
import util.SeedSource
import yo.nativeland.village.VillageLandscape
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.reflect.KClass

/**
 * A script that drives one actor of the village through a queue of commands. The commands run one
 * at a time: each is started, updated every frame and, once it has finished, the next one starts.
 * When the queue runs dry, onQueueEmpty may queue more. The script also keeps the actor's
 * animation tracks, its walking (direction, velocity, gait) and the items attached to its body.
 */
abstract class ScriptBase(private val scriptName: String, val actor: Actor, val mask: Int) : Script() {
    /**
     * NO_INERTIA makes approachVelocity jump straight to the target velocity.
     */
    enum class InertiaMode { INERTIA, NO_INERTIA }

    /** A sticky state posted on the village's bus, stopped by its name. */
    class ActionCmd(name: String) : EventBus.EventMessage(name, null, 0, true)

    /** An item shown in a slot of the body: either a named attachment or another skeleton. */
    class Attachment(
        var slot: String, var bone: String, val x: Float, val y: Float, val angle: Float,
        val startX: Float, val startY: Float, val offsetX: Float, val offsetY: Float, val scale: Float,
        val enabled: Boolean, val name: String, val spineObject: SpineObject?,
    )

    /** The current entry of each animation track, looked up when indexed. */
    inner class Tracks {
        /**
         * Null when nothing plays on that track.
         */
        operator fun get(index: Int): SpineTrackEntry? = spineObject.getState().getCurrent(index)
    }

    val commands: MutableList<SceneAction> = ArrayList()
    var currentCmd: SceneAction? = null
        private set
    val cmdType: KClass<out SceneAction>?
        get() = currentCmd?.let { it::class }

    /** The script that the current command runs as a child, if any. */
    var currentEvent: Script? = null
        internal set

    var elapsedTime = 0f
        private set
    var direction = 1
        set(value) {
            field = value
            actor.direction = value
        }
    var velocity = Vec3(0f)
    var inertia = InertiaMode.INERTIA
    var walkSpeed = 1f
    var scale = 1f
    var isVerbose = false

    /** Whether the head may move on its own while nothing else turns it. */
    var isHeadFree = true
    var isStarted = false
        private set

    private var gait = "walk"
    /**
     * "" means nothing recorded. Filled from the body at start, then kept by playAnimation,
     * stopAnimation and finished child scripts.
     */
    private val trackNames = Array(TRACK_COUNT) { "" }
    /**
     * Keyed by item name; attaching again under the same name replaces the record.
     */
    private val attachments = LinkedHashMap<String, Attachment>()
    private var turning = false

    val tracks = Tracks()
    /** The script's own random sequence, seeded from SeedSource (a fixed sequence in tests that set one). */
    val seededRandom = util.Random(SeedSource.next())

    val actorView: Actor
        get() = actor
    val spineObject: SpineObject
        get() = actor.spineObject

    val landscapeView: LandscapeView
        get() = checkNotNull(actor.landscapeView) { "${actor.name} is not in a landscape" }
    val landscape: VillageLandscape
        get() = landscapeView.getLandscape() as VillageLandscape
    val village: VillageLifePart
        get() = landscape.getLifePart()
    val scriptQueue: EventBus
        get() = village.effectScheduler
    val eventBus: EventBus
        get() = scriptQueue
    /** The display container the scene shows its props in: the village's, unless the scene says otherwise. */
    open val container: DisplayObjectContainer
        get() = village.getContainer()
    private var customPathSet: PathSet? = null

    /** The paths the script walks on: the village's, unless the script narrows them. */
    var pathSet: PathSet
        get() = customPathSet ?: village.pathSet
        set(value) {
            customPathSet = value
        }
    val worldPos: Vec2
        get() = Vec2(actor.worldX, actor.worldZ)

    /** Added to every path node the script walks to. */
    val targetOffset = Vec2(0f)
    var speedLimit: Float
        get() = actor.speedLimit
        set(value) {
            actor.setSpeedLimit(value)
        }
    val approachRadius: Float
        get() = actor.approachRadius
    val owner: VillageLifePart
        get() = village
    val levels: LevelMap
        get() = village.levelMap

    /** Whether the flag bits given are set in the mask the script was created with. */
    fun hasMask(bits: Int): Boolean = mask and bits != 0

    fun getScriptName(): String = scriptName

    open val speedScale: Float
        get() = 1f

    fun getBaseAnim(): String = gait

    fun getTrackNames(): Array<String> = trackNames

    fun getAttachments(): MutableMap<String, Attachment> = attachments

    // The command queue

    fun addCmd(action: SceneAction) {
        commands.add(action)
    }

    fun addCallback(action: (ScriptBase) -> Unit) = addCmd(CallbackCmd { action(this) })

    fun removeCmd(predicate: (SceneAction) -> Boolean) {
        // Only queued commands are removed; the running one continues.
        commands.removeAll(predicate)
    }

    /**
     * Leaves the running command in place.
     */
    fun clearCommands() = commands.clear()

    fun addPlayAnimationDefault(name: String) = addCmd(AnimationAction(name))

    /**
     * WaitCmd takes an Int. toInt keeps the low 32 bits, so only waits up to Int.MAX_VALUE ms pass
     * through unchanged.
     */
    fun addWait(ms: Long) = addCmd(WaitCmd(ms.toInt()))

    /** Runs the given script as a command of this one; the queue goes on once it has finished. */
    fun addScript(child: Script) = addCmd(ChildScriptCmd(child))

    fun walkAhead(child: Script) = addScript(child)

    /**
     * Where the body's own motion is counted from (the skier sets it at each move). No animation
     * here carries the body along, so nothing counts from it; targetOffset alone shifts the targets.
     */
    fun setOffset(value: Vec2) {}

    /** Replaces the running command with the given one, which starts at once. */
    open fun setCurrentState(v: SceneAction) {
        // Set before bind and start, so a command that finishes itself or checks currentCmd while
        // starting sees itself.
        currentCmd = v
        v.bind(this)
        trace?.invoke("  ${describe()} action start: ${v.getName()}")
        v.start()
    }

    /** Marks the script as under way: the actor shows and a finished script hides it again. */
    fun startScript() {
        isStarted = true
        actor.isVisible = true
    }

    override fun beforeStart() {
        // Seeding from what the body already plays lets the first transition start from the real
        // animation.
        for (i in 0 until TRACK_COUNT) trackNames[i] = spineObject.getState().getCurrent(i)?.animationName ?: ""
        onStart()
    }

    override fun afterStart() {
        onStarted()
        // onStarted runs first, so the commands it queues start in this same call.
        advanceQueue()
    }

    override fun afterTick(deltaMs: Long) {
        val dt = deltaMs / 1000f
        elapsedTime += dt
        onUpdate(deltaMs)
        // onUpdate may have ended the script. In that case nothing is updated or started.
        if (!isRunning) return
        currentCmd?.let {
            it.update(dt)
            // The identity check matters because update may have installed another command through
            // setCurrentState; that one is kept.
            if (it.isFinished && currentCmd === it) currentCmd = null
        }
        if (isRunning) advanceQueue()
    }

    override fun afterFinish() {
        // Child, queue and velocity are cleared before onFinish, so onFinish sees the script at
        // rest.
        currentCmd = null
        currentEvent?.cancel()
        commands.clear()
        velocity = Vec3(0f)
        onFinish()
    }

    override fun describe(): String = "$scriptName(${actor.name})"

    /** Starts queued commands until one keeps running; asks for more when the queue is empty. */
    private fun advanceQueue() {
        // Commands that finish at once are chained in a single call. The cap of 1000 keeps such a
        // chain, or a refilling onQueueEmpty, from looping forever; the rest start next frame.
        var guard = 0
        while (isRunning && guard++ < MAX_INSTANT_COMMANDS) {
            val current = currentCmd
            // A command that is still running blocks the queue.
            if (current != null && !current.isFinished) return
            currentCmd = null
            if (commands.isEmpty()) {
                // If onQueueEmpty queues nothing, the script idles with no command and asks again
                // next frame.
                onQueueEmpty()
                if (commands.isEmpty()) return
            }
            // Commands run in FIFO order.
            setCurrentState(commands.removeAt(0))
        }
    }

    /** Called first when the script starts. */
    protected open fun onStart() {}

    /** Called once the opening commands are queued: the place to create the scene's extra actors. */
    open fun onStarted() {}

    /** Called when the queue has run dry, to queue what comes next. */
    open fun onQueueEmpty() {}

    /** Called every frame with its length in milliseconds. */
    open fun onUpdate(deltaTime: Long) {}

    /** Called when the script has ended, after doFinish. */
    protected open fun onFinish() {}

    // Animation tracks

    /**
     * Plays an animation on a track and returns its entry. A queued animation starts after the
     * one playing, mixDuration seconds after it began when positive; otherwise the track switches
     * at once, blending for mixDuration or the rules' mix. A NaN timeScale takes the rules' one.
     */
    open fun playAnimation(
        trackIndex: Int,
        name: String,
        loop: Boolean,
        useSlot: Boolean = false,
        channel: Boolean = false,
        mixDuration: Float = Float.NaN,
        timeScale: Float = Float.NaN,
        clearAfter: Boolean = false,
    ): SpineTrackEntry? {
        // An empty name does nothing: it returns null and leaves trackNames unchanged.
        if (name.isEmpty()) return null
        val state = spineObject.getState()
        // Read before the track changes, so the mix is looked up from the old animation to the new
        // one.
        val previous = trackNames[trackIndex]
        val entry = if (useSlot) {
            state.addAnimation(trackIndex, name, loop, if (mixDuration.isNaN()) 0f else mixDuration)
        } else {
            state.setAnimation(trackIndex, name, loop).also {
                it.mixDuration = if (mixDuration.isNaN()) getMixDuration(previous, name) else mixDuration
            }
        }
        // channel plays the entry backwards; playAnimationDefault passes its reverse flag in here.
        entry.reverse = channel
        entry.timeScale = if (timeScale.isNaN()) getTimeScale(trackIndex, name) else timeScale
        if (clearAfter) entry.runOnComplete { stopAnimation(trackIndex, 0f) }
        // Recorded at once, even for a queued entry that has not started yet, so later transitions
        // count from it.
        trackNames[trackIndex] = name
        return entry
    }

    /**
     * queue maps to useSlot and reverse maps to channel.
     */
    fun playAnimationDefault(
        trackIndex: Int, name: String, loop: Boolean, queue: Boolean = false, reverse: Boolean = false, mixDuration: Float = Float.NaN,
    ) = playAnimation(trackIndex, name, loop, queue, reverse, mixDuration)

    fun stopAnimation(trackIndex: Int, mixDuration: Float) {
        // The name is blanked together with the track, so an empty name and a null entry agree.
        trackNames[trackIndex] = ""
        spineObject.getState().clearTrack(trackIndex)
    }

    fun fadeOutTrack(trackIndex: Int, duration: Float = 0.2f) = stopAnimation(trackIndex, duration)

    fun trackSpeed(trackIndex: Int, name: String): Float = getTimeScale(trackIndex, name)

    /**
     * False for an empty track as well as a completed one.
     */
    fun isTrackActive(trackIndex: Int): Boolean = tracks[trackIndex]?.isComplete == false

    /** Mixes are never suppressed, nor walks and turns sped up or slowed: nothing sets them. */
    fun isSuppressMix(): Boolean = false

    fun setSwappingAnimations(value: Boolean) {}

    fun getWalkTimeScale(): Float = 1f

    fun getTurnSpeed(): Float = 1f

    /** Finishes the running command once the track has completed, after calling onDone. */
    fun updateTrack(trackIndex: Int, dt: Float, onDone: (() -> Unit)? = null) {
        val entry = tracks[trackIndex]
        // A cleared track counts as done. onDone runs before the command finishes.
        if (entry == null || entry.isComplete) {
            onDone?.invoke()
            currentCmd?.finish()
        }
    }

    /** Finishes the running command once the condition holds. */
    fun updateUntil(dt: Float, condition: () -> Boolean) {
        if (condition()) currentCmd?.finish()
    }

    protected open fun getMixDuration(cur: String, next: String): Float = DEFAULT_MIX

    open fun getTimeScale(trackIndex: Int, name: String): Float = speedScale

    protected open fun getWalkRunAnims(): Set<String> = setOf("walk/0", "walk/default", "run/0", "run/default")

    protected open fun buildAnimNames(cur: String, next: String): Array<String>? = getTransitionAnims(cur, next)

    protected open fun getTransitionAnims(cur: String, next: String): Array<String>? = null

    protected open fun getWalkTransitionAnims(cur: String, next: String): Array<String>? = null

    /** The angle, in degrees away from the facing, that the walk animation points at the time given. */
    protected open fun getAnimAngle(anim: String, trackTimeMs: Float = 0f, trackDurationMs: Float = 1f): Int = 0

    /** Movement speed, world units a second, of the animation at the given progress (0 to 1). */
    protected open fun getMoveSpeed(animName: String, progress: Float): Float = when {
        // Running uses the actor's fixed run speed; walking scales baseSpeed by walkSpeed. Other
        // animations give 0, which walkTowards raises to its minimum.
        animName.startsWith("run/") -> actorView.runSpeed
        animName.startsWith("walk/") -> actorView.baseSpeed * walkSpeed
        else -> 0f
    }

    /** The walk animation for a move at the given angle from the facing; z tells the move goes away from the viewer. */
    protected open fun walkAnimFor(angle: Float, z: Boolean): String = when {
        // Angle bands are 0-22.5 straight, 22.5-67.5 diagonal and above that side-on. For example,
        // 40° moving away gives "walk/45". Any gait other than walk always uses "<gait>/0".
        gait != "walk" || angle < 22.5f -> "$gait/0"
        angle < 67.5f -> if (z) "walk/45" else "walk/from_45"
        else -> if (z) "walk/90" else "walk/from_90"
    }

    /**
     * Plays the animations that lead from cur to next, then next itself looping, and returns the
     * entry of next. onFinish is told once next has started.
     */
    open fun runTransitionAnimations(
        cur: String,
        next: String,
        finished: Boolean,
        startTimeMs: Float = 0f,
        onFinish: (SpineTrackEntry?) -> Unit = {},
    ): SpineTrackEntry? = runTransitionAnimationsInternal(cur, next, finished, true, startTimeMs, onFinish)

    protected fun runTransitionAnimationsInternal(
        cur: String,
        next: String,
        finished: Boolean,
        useTransitions: Boolean,
        startTimeMs: Float,
        onFinish: (SpineTrackEntry?) -> Unit,
    ): SpineTrackEntry? {
        // Walk transitions win over buildAnimNames. With neither, next is played directly.
        val steps = if (useTransitions) {
            getWalkTransitionAnims(cur, next) ?: buildAnimNames(cur, next)
        } else {
            null
        } ?: emptyArray()
        var queued = false
        for (step in steps) {
            // The first step replaces the track at once. Later steps queue in turn, unless
            // finished is set: then each replaces the previous at once, so only the last step
            // plays before next.
            playAnimation(0, step, false, queued && !finished)
            queued = true
        }
        // Queued behind the steps, or set at once when there are none.
        val entry = playAnimation(0, next, true, queued)
        // Milliseconds to seconds, so 500 starts next 0.5 s in.
        entry?.trackTime = startTimeMs / 1000f
        onFinish(entry)
        return entry
    }

    /** Turns the actor round and then runs the lambda. Without a rotation the turn is immediate. */
    protected open fun onAnimDone(log: Boolean, nextAnim: String, lambda: () -> Unit) {
        // The base turn is instant: the facing flips and the lambda runs inside this call.
        direction = DirectionUtils.flip(direction)
        lambda()
    }

    /** Told when the facing changes; swapAnimations tells the hand tracks to swap sides. */
    protected open fun onChangeDirection(swapAnimations: Boolean) {}

    fun changeDirection(value: Int) {
        // Skipping an unchanged facing means onChangeDirection hears only of real changes.
        if (value == direction) return
        direction = value
        onChangeDirection(true)
    }

    fun walkAnimation() = setGait("walk")

    fun runAnimation() = setGait("run")

    private fun setGait(value: String) {
        gait = value
        // Only a walk or run cycle on track 0 switches now. Any other animation keeps playing, and
        // the new gait applies from the next walkTowards.
        val current = trackNames[0]
        if (current in getWalkRunAnims() || current.startsWith("walk/") || current.startsWith("run/")) {
            // The suffix is kept: walk/45 becomes run/45.
            val next = "$gait/${current.substringAfter('/')}"
            if (next != current) runTransitionAnimations(current, next, true)
        }
    }

    // Walking

    fun stopMoving() {
        velocity = Vec3(0f)
    }

    /** Moves the velocity towards the target at the given rate, then the actor by the velocity. */
    fun approachVelocity(target: Vec3, rate: Float, dt: Float) {
        // The fraction of the gap closed does not depend on frame length. With rate 5, one 0.1 s
        // frame closes about 39%, the same as two 0.05 s frames.
        val k = if (inertia == InertiaMode.NO_INERTIA) 1f else 1f - exp(-rate * dt)
        val v = velocity.getData()
        val t = target.getData()
        for (i in 0..2) v[i] += (t[i] - v[i]) * k
        // The actor moves by the velocity already updated this frame.
        actor.worldX += v[0] * dt
        actor.worldY += v[1] * dt
        actor.worldZ += v[2] * dt
    }

    /** Walks the actor a step towards the point, with the walk animation its angle calls for. Returns the distance left. */
    fun walkTowards(point: Vec2, dt: Float): Float {
        val dx = point.getData()[0] - actor.worldX
        val dz = point.getData()[1] - actor.worldZ
        val distance = kotlin.math.sqrt(dx * dx + dz * dz)
        // Within 0.001 counts as arrived, which also avoids dividing by zero below.
        if (distance < 1e-3f) return 0f
        // The actor stands still while a turn runs.
        if (turning) return distance
        // Turning needs the target more than 1 unit behind the facing, so a target almost straight
        // ahead does not cause flipping back and forth.
        if (abs(dx) > 1f && DirectionUtils.sign(direction) * dx < 0) {
            turning = true
            turnAround { turning = false }
            // The base turn calls back at once and clears turning, so the step goes on this frame;
            // an animated turn holds the actor.
            if (turning) return distance
        }
        // Uses absolute values, so the angle runs 0-90: dx=10, dz=10 gives 45.
        val angle = Math.toDegrees(atan2(abs(dz), abs(dx)).toDouble()).toFloat()
        val anim = walkAnimFor(angle, dz > 0)
        val current = trackNames[0]
        if (current != anim) {
            // A cycle changes through the rules' transitions when the gait changes or a walk
            // transition leads there; otherwise the new cycle just blends in.
            val gaitChange = current.substringBefore('/') != anim.substringBefore('/')
            if (isWalkCycle(current) && (gaitChange || getWalkTransitionAnims(current, anim) != null)) {
                runTransitionAnimations(current, anim, false)
            } else {
                playAnimation(0, anim, true)
            }
        }
        val entry = tracks[0]
        // Position within the current loop: 2.5 s into a 1 s cycle gives 0.5.
        val progress = if (entry == null || entry.trackDuration <= 0f) 0f else (entry.trackTime / entry.trackDuration) % 1f
        // At least 20 units a second, so the actor still advances under animations that carry no
        // speed.
        val speed = getMoveSpeed(trackNames[0], progress).coerceAtLeast(MIN_WALK_SPEED)
        // The step is capped at the distance left, so the actor never overshoots: 5 left at speed
        // 100 and dt 0.1 moves 5.
        val step = minOf(distance, speed * dt)
        velocity = Vec3(dx / distance * speed, 0f, dz / distance * speed)
        actor.worldX += dx / distance * step
        actor.worldZ += dz / distance * step
        return distance - step
    }

    /** Whether the animation is one of the walking or running cycles, which change through transitions. */
    protected fun isWalkCycle(name: String): Boolean = name in getWalkRunAnims() || WALK_CYCLE.matches(name)

    /** Turns the actor round to walk the other way, then calls then; the rules turn through onAnimDone. */
    protected open fun turnAround(then: () -> Unit) {
        onAnimDone(true, walkAnimFor(0f, false)) { then() }
    }

    /** Puts the actor on a node of the path set at once. */
    fun moveToNode(node: Int) = moveToNodeOffsetVec(node, Vec2(0f))

    fun moveToNodeOffsetVec(node: Int, offset: Vec2) {
        // Uses the script's pathSet, which may be a narrowed one. An unknown node throws.
        val position = pathSet.getNode(node).position.add(offset)
        actor.worldX = position.getData()[0]
        actor.worldZ = position.getData()[1]
        actor.isVisible = true
    }

    // Items attached to the body

    fun attachItemToSlot(
        slot: String, bone: String, x: Float, y: Float, angle: Float, startX: Float, startY: Float,
        offsetX: Float, offsetY: Float, scale: Float, enabled: Boolean, itemName: String,
    ) {
        // The record lets removeAttachments tell a plain attachment from a skeleton.
        attachments[itemName] = Attachment(slot, bone, x, y, angle, startX, startY, offsetX, offsetY, scale, enabled, itemName, null)
        spineObject.attachItemToSlot(slot, bone, x, y, angle, startX, startY, offsetX, offsetY, scale, enabled, itemName)
    }

    fun attachActorToSlot(
        slot: String, bone: String, x: Float, y: Float, angle: Float, startX: Float, startY: Float,
        offsetX: Float, offsetY: Float, scale: Float, enabled: Boolean, item: Actor,
    ) {
        val body = item.spineObject
        // Keyed by the actor's name, which removeAttachments and playItemAnimation take.
        attachments[item.name] = Attachment(slot, bone, x, y, angle, startX, startY, offsetX, offsetY, scale, enabled, item.name, body)
        spineObject.attachSkeletonToSlot(slot, bone, x, y, angle, startX, startY, offsetX, offsetY, scale, enabled, body)
    }

    // Sounds

    fun createSound(name: String): Sound = Sound(name)

    fun playSound(name: String, loop: Boolean = false): Sound = createSound(name).also { playSound(it, loop) }

    /** Plays the sound, panned to where the actor stands. */
    fun playSound(sound: Sound, loop: Boolean = false) {
        positionSound(sound)
        sound.play(loop)
    }

    /** Pans the sound to where the actor stands on the screen. */
    fun positionSound(sound: Sound) {
        val width = landscapeView.getStage().width
        // The left edge gives -1, the centre 0 and the right edge 1. A stage of zero width leaves
        // the sound centred.
        sound.pan = if (width > 0f) (actor.screenX / width * 2f - 1f).coerceIn(-1f, 1f) else 0f
    }

    fun isDebugLogging(): Boolean = isVerbose

    /** Converts a world point (x, z) into the image space of the view: the view draws z upward. */
    fun toImageSpace(point: Vec2): Vec2 = Vec2(point.getData()[0], -point.getData()[1])

    private inner class ChildScriptCmd(private val child: Script) : SceneAction() {
        override fun getName(): String = "script(${child.javaClass.simpleName})"

        override fun start() {
            // The child may finish inside start, so the check below ends the command at once.
            currentEvent = child
            child.start()
            if (!child.isRunning) finish()
        }

        override fun update(dt: Float) {
            // Seconds back to whole milliseconds, truncated: 0.0167 s gives 16 ms.
            child.tick((dt * 1000f).toLong())
            if (!child.isRunning) finish()
        }

        override fun onFinish() {
            // Cleared only if no other child has taken the slot since.
            if (currentEvent === child) currentEvent = null
            // The child played on the same body: the script goes on from the animations and facing it left.
            (child as? ScriptBase)?.let {
                // The direction setter also passes the child's facing on to the actor.
                it.getTrackNames().copyInto(trackNames)
                direction = it.direction
            }
        }
    }

    companion object {
        const val TRACK_COUNT = 6
        const val DEFAULT_MIX = 0.2f
        private const val MIN_WALK_SPEED = 20f
        private val WALK_CYCLE = Regex("(walk|run)/(from_)?\\d+")
        private const val MAX_INSTANT_COMMANDS = 1000
    }


    /** Moves the velocity (x, z) towards the target at the given rate, then the actor by it. */
    fun applyForce(target: Vec2, rate: Float, dt: Float) =
        approachVelocity(Vec3(target.getData()[0], 0f, target.getData()[1]), rate, dt)

    /** Clears every animation track at once. */
    fun clearAllTracks() {
        for (track in 0 until TRACK_COUNT) stopAnimation(track, 0f)
    }


    /** The names played per track; the same as getTrackNames(). */
    val trackAnimNames: Array<String>
        get() = getTrackNames()

    /** The current entry of each track; the same as tracks. */
    val trackEntries: Tracks
        get() = tracks

    /** The actor the script drives; the same as actor. */
    val body: Actor
        get() = actor

    /** Shows an item in a slot of the body; the same as attachItemToSlot. */
    fun addAttachment(
        slot: String, bone: String, x: Float, y: Float, angle: Float, startX: Float, startY: Float,
        offsetX: Float, offsetY: Float, scale: Float, enabled: Boolean, itemName: String,
    ) = attachItemToSlot(slot, bone, x, y, angle, startX, startY, offsetX, offsetY, scale, enabled, itemName)

    /** Takes the named items off the body. */
    fun removeAttachments(vararg itemNames: String) {
        for (name in itemNames) {
            val item = attachments.remove(name) ?: continue
            // A skeleton is removed from its slot; a plain attachment is cleared with null.
            // Unknown names are skipped.
            if (item.spineObject != null) spineObject.removeSkeletonFromSlot(item.slot) else spineObject.setAttachment(item.slot, null)
        }
    }

    /** Plays an animation, looping, on the skeleton of an attached item; an item drawn as a plain attachment has none. */
    fun playItemAnimation(itemName: String, animation: String, timeScale: Float) {
        // Does nothing for an unknown item or one without a skeleton.
        val entry = attachments[itemName]?.spineObject?.getState()?.setAnimation(0, animation, true) ?: return
        entry.timeScale = timeScale
    }

    fun applyAttachment(itemName: String, animation: String, timeScale: Float) = playItemAnimation(itemName, animation, timeScale)

    /** Plays a sound after the delay (ms), if the script is still running then. */
    fun playSoundLater(delayMs: Long, name: String) {
        // If the script has ended by the time the delay runs out, the sound is skipped.
        village.getScheduler().postDelayed({ if (isRunning) playSound(name) }, delayMs)
    }


    /** Finishes the running command once the condition holds; the same as updateUntil. */
    fun waitUntil(dt: Float, condition: () -> Boolean) = updateUntil(dt, condition)


    /** The joint activity with another script that this one takes part in, if any. */
    var scriptHandle: ActionState? = null

    /** What kind of script this is: its class. */
    val kind: Class<out ScriptBase>
        get() = javaClass

    /** Whether the script is locked against being replaced from outside (see LockAction). */
    var isLocked = false
}
