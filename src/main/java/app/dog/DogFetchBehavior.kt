/*
 * Drives the dog through the fetch game by grandpa. Named messages from the village bus are
 * subscribed while the script plays and dropped on pause and finish. Each one reaches
 * handleFetchEvent, which either changes sitting, stick and sausage state at once or queues a
 * chain of commands. The inner SceneAction classes are those commands: start() plays an animation
 * or sets state, then update() waits on a track or timer until the command completes and the queue
 * moves on. The headAllowed field gates the catch: JumpEvent and TakeStickEvent raise it, a catch
 * dispatches eventDispatcher and lowers it, and every setCurrentState call lowers it too. The
 * speed and blend overrides describe how far the body travels within each clip and how clips mix.
 */
package app.dog

import action.AnimationAction
import action.CompleteAction
import action.MoveAction
import action.PauseAction
import action.ResetAction
import action.RunAnimAction
import action.SceneAction
import action.SetBoolAction
import action.SetFlagAction
import action.ToggleAction
import action.WaitCmd
import animal.ActorBehavior
import animal.AnimalScript
import app.character.CharacterBehavior
import app.character.HouseOwner
import chance.Counter
import util.MathUtils
import color.ColorTransforms
import util.DirectionUtils
import debug.LogFlags
import events.EventBus
import events.EventNames
import math.MathUtil
import geom.Vec2
import geom.Vec3
import rs.core.event.EventDispatcher
import app.grandpa.DogFetchScene
import stage.Actor
import scripting.Script
import rs.lib.mp.spine.SpineTrackEntry
import app.character.PathSet
import level.LevelInfo.LevelType as LandscapePart
import time.Clock
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random

abstract class DogFetchBehavior(actor: Actor) : AnimalScript("dog", actor), EventBus.EventListener {
    /**
     * The cast throws ClassCastException unless the actor is a DogActor, so this script can only
     * be built for one.
     */
    private val dogActor = actor as DogActor

    /**
     * Dispatched once each time a "dog_fetch_catch" message arrives while headAllowed is set.
     */
    val eventDispatcher = EventDispatcher()

    /**
     * Local gate for the catch, separate from the DogActor's own head-allowed flag that
     * AllowHeadEvent sets.
     */
    private var headAllowed = false

    /**
     * JumpEvent stores the dog's world position here; Java callers see the setter as
     * setJumpOffset.
     */
    @set:JvmName("setJumpOffset")
    protected var offset = Vec2(0f)

    /**
     * Its tick() result picks which of two routes "dog_fetch_go_to_initial" queues.
     */
    private val cooldown = Counter(1)

    /**
     * Mirrors the last value passed to updateSausageColor.
     */
    private var sausageVisible = true

    /**
     * Seconds left for doTick to pull world Z toward baseZ; at zero or below, doTick leaves Z
     * alone.
     */
    private var bounceTime = 0f

    private var baseZ = 0f

    /**
     * Returns null whenever grandpa's script is not a DogFetchScene, and every caller then treats
     * the game as absent.
     */
    private fun findFetchScript(): DogFetchScene? {
        return village.grandpaActor.script as? DogFetchScene
    }

    private fun findStickActor(): Actor? {
        return findFetchScript()?.stickActor
    }

    init {
        scale = 2f
    }

    /**
     * With the pivot debug flag or a debug view, the "pivot" slot shows a red spot so the actor's
     * origin is visible.
     */
    override fun onStart() {
        super.onStart()

        if (LogFlags.showEntityPivot() || this.actorView.isDebugMode()) {
            this.actorView.getSkeleton().setAttachment("pivot", "spot_red")
        }
    }

    /**
     * The stick attachment is removed on every finish. If the dog is still sitting and the scene
     * exists, the scene's fetchActive is set back to true.
     */
    override fun doFinish() {
        super.doFinish()

        scriptQueue.unsubscribe(this)
        removeAttachment("stick", "Stick-stick")

        val s = findFetchScript()
        if (dogActor.isSitting() && s != null) {
            s.fetchActive = true
        }
    }

    /**
     * Unsubscribing here means a paused behaviour gets no fetch messages; doPlay subscribes again.
     */
    override fun doPause() {
        super.doPause()

        scriptQueue.unsubscribe(this)
    }

    /**
     * Each of these names arrives through onEvent and is handled in handleFetchEvent.
     */
    override fun doPlay() {
        super.doPlay()

        scriptQueue.subscribe("dog_fetch_start", this)
        scriptQueue.subscribe("dog_fetch_finish", this)
        scriptQueue.subscribe("dog_fetch_sausage", this)
        scriptQueue.subscribe("dog_fetch_jump", this)
        scriptQueue.subscribe("dog_fetch_catch", this)
        scriptQueue.subscribe("dog_fetch_throwover_start", this)
        scriptQueue.subscribe("dog_fetch_go_to_initial", this)
        scriptQueue.subscribe("dog_fetch_pet", this)
    }

    /**
     * The sausage slot is hidden before the base start runs. The check then throws
     * IllegalStateException unless the actor's scale is within 1e-6 of the expected value.
     */
    override fun doStart() {
        updateSausageColor(false)
        super.doStart()

        check(abs(actor.getScale() - 0.09374999f) < 1e-06f)
    }

    override fun doTick(deltaTime: Long) {
        super.doTick(deltaTime)

        // A finished state is replaced by a new CompleteAction through setCurrentState, which also
        // clears headAllowed.
        if (currentCmd is CompleteAction) setCurrentState(CompleteAction())

        // Milliseconds become seconds, capped at 0.1 s; a 500 ms frame is treated as 100 ms, so
        // the settle below cannot jump.
        val dt = min(deltaTime * 0.001f, 0.1f)
        if (bounceTime <= 0) return
        bounceTime -= dt

        // The gap to baseZ shrinks by exp(-3·dt) each tick; at dt = 0.1 the factor is about 0.741,
        // so a 10-unit gap becomes about 7.4.
        actor.setWorldZ(baseZ + (actor.getWorldZ() - baseZ) * exp(-3f * dt))
    }

    /**
     * For the two end clips, returns the value of computeDuration built from the distance each
     * clip covers. Every other name goes to the base class.
     */
    override fun getAnimAngle(animName: String): Float {
        if (animName == "walk/end") {
            // Distance covered by "walk/end": full walk speed for the first 0.893 of the clip,
            // plus the area of the linear ramp to zero over the last 0.107. This matches the speed
            // curve in getMoveSpeed.
            val walkDist = actorView.getBaseWalkSpeed() * 0.89285713f +
                    MathUtil.integrate(Vec2(0.89285713f, actorView.getBaseWalkSpeed()), Vec2(1f, 0f))
            // The third argument is the distance measured in base-walk-speed units: 0.89286 +
            // 0.5·0.10714 ≈ 0.946 for any speed. The result is then divided by 1.4.
            val duration = computeDuration(animName, actorView.getBaseWalkSpeed() * walkSpeed, walkDist / actorView.getBaseWalkSpeed())
            return duration / 1.4f
        }
        if (animName == "run/end") {
            // Distance covered by "run/end": a ramp from run to walk speed up to 0.306, then walk
            // speed from 0.306 to 0.833 (a width of 0.528), then a ramp to zero. The breakpoints
            // must stay in step with getMoveSpeed.
            val runDist = MathUtil.integrate(Vec2(0f, actorView.getBaseRunSpeed()), Vec2(0.30555555f, actorView.getBaseWalkSpeed())) +
                    actorView.getBaseWalkSpeed() * 0.5277778f +
                    MathUtil.integrate(Vec2(0.8333333f, actorView.getBaseWalkSpeed()), Vec2(1f, 0f))
            // The distance is 0.1528·(R + W) + 0.5278·W + 0.0833·W, where R and W are the base run
            // and walk speeds. It is divided by R; with R = 2W the ratio is about 0.535.
            val duration = computeDuration(animName, actorView.getBaseRunSpeed(), runDist / actorView.getBaseRunSpeed())
            return duration
        }
        return super.getAnimAngle(animName)
    }

    // Movement speed at the given progress of the animation.
    override fun getMoveSpeed(name: String, f: Float): Float {
        // Progress f is clamped to 0..1 before any clip's curve is read, except the entrance turn
        // below, which uses f as given.
        var result = 0.0f
        val i = f.coerceIn(0.0f, 1.0f)
        if (name == "walk/start") {
            // A square-root ramp that starts quickly: at progress 0.25 the dog already has half
            // its walk speed.
            result = 0.0f + (actorView.getBaseWalkSpeed() - 0.0f) * sqrt(i)
        } else if (name == "walk/end") {
            if (i < 0.89285713f) {
                result = actorView.getBaseWalkSpeed()
            } else {
                // Over the last 0.107 of the clip, speed falls linearly to zero; at progress about
                // 0.946 it is half the walk speed.
                val k = MathUtil.inverseLerp(i, 0.89285713f, 1.0f)
                val from = actorView.getBaseWalkSpeed()
                result = (0.0f - from) * k + from
            }
        } else if (name == "run/end") {
            if (i < 0.8333333f) {
                val k = MathUtil.inverseLerp(i, 0.0f, 0.30555555f)
                val from = actorView.getBaseRunSpeed()
                result = (actorView.getBaseWalkSpeed() - from) * k + from
            } else {
                val k = MathUtil.inverseLerp(i, 0.8333333f, 1.0f)
                val from = actorView.getBaseWalkSpeed()
                result = (0.0f - from) * k + from
            }
        } else if (name == "walk/stay") {
            result = 0.0f
        } else if (name == DogActor.getAnimations()[0]) {
            // checkNotNull throws if track 0 has no entry. The chosen speed is multiplied by that
            // track's timeScale, so a timeScale of 2 doubles it.
            val track = checkNotNull(tracks[0])
            val timeScale = track.timeScale
            result = if (i < 0.36363637f) actorView.getBaseRunSpeed() else actorView.getBaseWalkSpeed()
            result *= timeScale
        } else if (name == "entrance_script/start_run" || name == "entrance_script/run" || name == "entrance_script/end_run" || name == "entrance_script/walking") {
            result = 40f
        } else if (name == "entrance_script/turn_walking_start") {
            // A linear fall from 40 to 0 across the clip; at f = 0.25 the speed is 30.
            result = 40f * (1f - f)
        } else {
            result = super.getMoveSpeed(name, f)
        }
        return result
    }

    // Blend time between the current and the next animation.
    override fun getMixDuration(cur: String, next: String): Float {
        // Any entrance clip cuts with no blend, whatever comes next.
        if (cur.startsWith("entrance_script/")) return 0f
        if (cur == "walk/stay" && next.startsWith("walk/turn")) return 0.3f
        if (cur == "walk/default" && next.startsWith("walk/turn")) return 0.05f
        if (cur == "run/default" && next == "run/turn") return 0.1f
        if (cur.startsWith("idle/") && next == "walk/old/turn_walk_run_walk") return 0f
        if (cur == "run/start" && next == "run/default") return 0.2f
        if (cur == "run/default" && next == "run/end") return 0.25f
        if (cur == "run/end" && next == "walk/stay") return 0.25f
        if (cur == "run/default" && next == "walk/default") return 0.25f
        if (cur == "walk/default" && next.startsWith("walk/stay")) return 0.3f
        if (cur == "walk/stay" && next.startsWith("walk/default")) return 0.6f
        if (cur == DogActor.getAnimations()[3] && next == "walk/default") return 0.1f
        if (cur == DogActor.getAnimations()[1] && next == "idle/tracks/head_stick") return 0.2f
        if (next == DogActor.getAnimations()[1]) return 0.3f
        if (next == DogActor.getAnimations()[14]) return 0f
        if (cur == "idle/seat" && next == DogActor.getAnimations()[0]) return 0.5f
        if (cur.startsWith("idle/") && next == DogActor.getAnimations()[0]) return 0.3f
        if (cur.startsWith("idle/") && next == "run/start") return 0.3f
        if (cur.startsWith("idle/") && next == "walk/default") return 0.7f
        if (cur == DogActor.getAnimations()[0] && next == "run/end") return 0.2f
        if (next.startsWith("walk/tracks/")) return 0.35f
        // This also matches "idle/tracks/head_stick_down", so that clip starts with no blend.
        if (next.startsWith("idle/tracks/head_stick")) return 0f
        // Only tail and head track names not caught above reach the 0.5 s blend; all other pairs
        // use the base rule.
        if (!next.startsWith("idle/tail_") && !next.startsWith("idle/tracks/head_")) {
            return super.getMixDuration(cur, next)
        }
        return 0.5f
    }

    /**
     * Hides the scene's sausage actor and shows the slot on the dog instead, so the sausage
     * appears in its mouth. When track 0 finishes, the slot is hidden again.
     */
    inner class EatSausageEvent : SceneAction() {
        private val label: String = "eatSausage"

        override fun getName(): String {
            return label
        }

        override fun update(deltaTime: Float) {
            waitTrack(0, deltaTime, {
                updateSausageColor(false)
            })
        }

        override fun start() {
            val s = findFetchScript()
            s?.sausageActor?.setVisible(false)
            updateSausageColor(true)
            val v = velocity
            // All three velocity components are zeroed in place so the dog stands still while
            // eating.
            v.getData()[0] = 0f
            v.getData()[1] = 0f
            v.getData()[2] = 0f
            // A blend into this clip is always 0, by the mix rule for that name.
            playAnimation(0, DogActor.getAnimations()[14], false, false)
        }
    }

    /**
     * Shows or hides the sausage slot through a colour transform built from 1 or 0, leaving the
     * attachment itself in place.
     */
    private fun updateSausageColor(visible: Boolean) {
        sausageVisible = visible

        val ct = ColorTransforms.create(if (visible) 1f else 0f)
        spineObject.setSlotColorTransform("Dog_profile-sausage_1", ct)
    }

    /**
     * Plays one animation chosen by index on track 0 and completes when that track finishes.
     */
    inner class ActionEvent(private val index: Int) : SceneAction() {
        private val label: String = "action"

        override fun getName(): String {
            return label
        }

        override fun update(deltaTime: Float) {
            waitTrack(0, deltaTime)
        }

        override fun start() {
            // For indices 16 and 17, resetPosition runs first, so the dog is grounded and any
            // depth settle is ended before the clip plays.
            if (index == 16 || index == 17) {
                resetPosition()
            }
            actor.setVisible(true)
            playAnimation(0, DogActor.getAnimations()[index], false)
        }
    }

    inner class HowlEvent(private val repeatCount: Int) : SceneAction() {
        private val label: String = "howl"

        override fun getName(): String {
            return label
        }

        override fun update(deltaTime: Float) {
            waitTrack(0, deltaTime)
        }

        override fun start() {
            actor.setVisible(true)
            val v = velocity
            v.getData()[0] = 0f
            v.getData()[1] = 0f
            v.getData()[2] = 0f
            // A count of 0 is treated as 1. Every pass runs within this single start call, so a
            // count of 3 sends three sounds, three plays and three "dog_bark" messages at once.
            val count = if (repeatCount == 0) 1 else repeatCount
            for (i in 0 until count) {
                playSound("village_dog_howl")
                playAnimation(0, DogActor.getAnimations()[11], false, true)
                scriptQueue.dispatch(EventBus.EventMessage("dog_bark", this@DogFetchBehavior))
            }
        }
    }

    /**
     * Raises headAllowed and plays the jump clip. When track 0 finishes it sends itself a catch,
     * which only has an effect if nothing has lowered headAllowed in the meantime.
     */
    inner class JumpEvent : SceneAction() {
        private val label = "jump"

        override fun getName(): String {
            return label
        }

        override fun update(deltaTime: Float) {
            waitTrack(0, deltaTime, {
                    handleFetchEvent(EventBus.EventMessage("dog_fetch_catch", this@DogFetchBehavior))
            })
        }

        override fun start() {
            playAnimation(0, DogActor.getAnimations()[0], false, true)
            dogActor.setHeadStickLevel(0f)
            offset = worldPos
            headAllowed = true
        }
    }

    /**
     * Turns the dog to face the direction given as 0 or 1, or completes at once if it already
     * faces that way.
     */
    inner class Turn2RunEvent(private val targetTurn: Int) : SceneAction() {
        private val label = "turn2run"

        override fun getName(): String {
            return label
        }

        override fun update(deltaTime: Float) {
            val track = tracks[0]
            if (track != null && !track.isComplete) return
            direction = DirectionUtils.opposite(direction)
            // After the turn the direction is flipped, and the dog starts moving at a quarter of
            // speedLimit in the new direction.
            velocity = Vec3(speedLimit * 0.25f * DirectionUtils.toSign(direction), 0f, 0f)
            setCurrentState(CompleteAction())
        }

        override fun start() {
            // For a sign of -1 or 1, (sign + 1) / 2 gives 0 or 1, which matches the targetTurn
            // encoding.
            if (targetTurn == (DirectionUtils.toSign(direction) + 1) / 2) {
                setCurrentState(CompleteAction())
            } else {
                stopMoving()
                playAnimation(0, "walk/old/turn_walk_run_walk", false)
            }
        }
    }

    /**
     * Lifts the stick from the ground with the head track while the body stands still. The stick
     * eases toward the dog's mouth and the catch fires once the head level reaches 1.
     */
    inner class TakeStickEvent : SceneAction() {
        private val label = "takeStick"

        override fun getName(): String {
            return label
        }

        override fun update(deltaTime: Float) {
            val track = tracks[2]
            val stickActor = findStickActor()
            if (track != null && headAllowed && stickActor != null) {
                val x = stickActor.getWorldX()
                val targetX = actor.getWorldX() + DogFetchScene.POSITIONS.getBowlHome().getData()[0]
                // Each update closes the gap by the factor exp(-deltaTime); at deltaTime 0.5 the
                // stick covers about 39% of the remaining distance.
                stickActor.setWorldX(targetX + (x - targetX) * exp(-deltaTime * 1.0f))
                val y = stickActor.getWorldY()
                val targetY = actor.getWorldY() + DogFetchScene.POSITIONS.getBowlHome().getData()[1]
                stickActor.setWorldY(targetY + (y - targetY) * exp(-deltaTime * 1.0f))
                stickActor.setWorldZ(actor.getWorldZ())
                // Normalized time, wrapped to 0..1 so a looping track keeps producing values
                // within one cycle.
                val trackTime = (track.trackTime / track.trackDuration) % 1f
                // The head level goes from 0 at 0.45 to 1 at 0.5167; at 0.4833 it is 0.5.
                dogActor.setHeadStickLevel(MathUtil.inverseLerp(trackTime, 0.45f, 0.51666665f))
                if (dogActor.getHeadStickLevel() > 0.9999f) {
                    handleFetchEvent(EventBus.EventMessage("dog_fetch_catch", this@DogFetchBehavior))
                }
            }
            // When the track ends this sends a catch as a fallback. Because a catch lowers
            // headAllowed, the dispatcher still fires only once.
            waitTrack(2, deltaTime, { handleFetchEvent(EventBus.EventMessage("dog_fetch_catch", this@DogFetchBehavior)) })
        }

        override fun start() {
            headAllowed = true
            playAnimation(0, "walk/stay", false, false)
            playAnimation(2, DogActor.getAnimations()[2], false, false)
        }
    }

    /**
     * Dispatches on the message name; names not listed here are ignored.
     */
    open fun handleFetchEvent(event: EventBus.EventMessage) {
        when (event.name) {
            "dog_fetch_start" -> {
                // The stick's scale is divided by the actor's scale, so its size in the world does
                // not depend on the dog's own scale.
                addAttachment("Stick-stick", "Stick/stick", 0f, DogFetchScene.POSITIONS.getSmallScale().getData()[1] / actor.getScale(), -20f, 0f, 0f, 0f, 0f, 0f, true, "stick")
                dogActor.setHeadStickLevel(0f)
                updateSausageColor(false)
                // Bit 0 of the message value chooses between placing the dog at its seat at once
                // and queueing a walk there.
                val flags = event.value.toUInt()
                dogActor.setSitting(true)
                updateState()
                if ((flags and 1u) != 0u) {
                    // Node 0 of the path set is the seat. Its second coordinate becomes the world
                    // Z, offset by 30.
                    val point = getBowlHomeOrPath().getNode(0).position
                    actor.setWorldX(point.getData()[0])
                    actor.setWorldZ(point.getData()[1] + 30f)
                    val v = velocity
                    v.getData()[0] = 0f
                    v.getData()[1] = 0f
                    v.getData()[2] = 0f
                    // The new Z becomes baseZ, and the settle is cleared so doTick does not pull
                    // the dog elsewhere.
                    resetPosition()
                    direction = 2
                } else {
                    addCmd(SetFlagAction(true))
                    addCmd(PauseAction(5, Vec2(0f, 30f), true))
                    addCmd(TurnTrack(2))
                    addCmd(RunAnimAction("walk"))
                    addCmd(MoveAction(0, MoveAction.MoveMode.MOVE_OFFSET).also { it.setTarget(Vec2(0f, 30f)) })
                }
                addCmd(AnimationAction("idle/seat_start", true))
                // Setting a CompleteAction ends the current state and clears headAllowed, so the
                // commands queued above take over.
                setCurrentState(CompleteAction())
            }
            "dog_fetch_finish" -> {
                removeAttachment("stick", "Stick-stick")
                // The stick is removed on every finish message, but the sitting state is only
                // undone once; repeated messages stop here.
                if (!dogActor.isSitting()) return
                dogActor.setSitting(false)
                dogActor.setHeadStickLevel(0f)
                // With the dog no longer sitting, updateState also resets and finishes the dog's
                // fetch script.
                updateState()
            }
            "dog_fetch_catch" -> {
                // Without the gate, a second catch from the same lift would dispatch again.
                if (!headAllowed) return
                eventDispatcher.dispatch()
                headAllowed = false
                dogActor.setHeadStickLevel(1f)
            }
            "dog_fetch_sausage" -> {
                addCmd(WaitCmd(1000))
                addCmd(ToggleAction(true))
                addCmd(RunAnimAction("walk"))
                addCmd(MoveAction(1, MoveAction.MoveMode.MOVE_OFFSET).also {
                    it.setTarget(Vec2(DogFetchScene.POSITIONS.getSausageXLimit(), 27f))
                })
                addCmd(EatSausageEvent())
            }
            "dog_fetch_jump" -> {
                addCmd(WaitCmd(1500))
                addCmd(JumpEvent())
                addCmd(ToggleAction(true))
                addCmd(MoveAction(1, MoveAction.MoveMode.MOVE_OFFSET).also { it.setTarget(Vec2(-90f, 27f)) })
                addCmd(ToggleAction(false))
                addCmd(SetBoolAction(false))
                addCmd(PutStickEvent())
            }
            "dog_fetch_throwover_start" -> {
                // The message value is the distance of the throw: a value of 120 sends the dog to
                // the offset target (-120, 30) to take the stick.
                addCmd(WaitCmd(750))
                addCmd(AllowHeadEvent(false))
                addCmd(WaitTailEvent())
                addCmd(WaitHeadEvent())
                addCmd(Turn2RunEvent(0))
                addCmd(MoveAction(23, MoveAction.MoveMode.MOVE_OFFSET).also { it.setTarget(Vec2(0f, 30f)) })
                addCmd(ResetAction())
                addCmd(MoveAction(5, MoveAction.MoveMode.MOVE_OFFSET).also { it.setTarget(Vec2(-event.value.toFloat(), 30.0f)) })
                addCmd(TakeStickEvent())
                addCmd(AllowHeadEvent(true))
                addCmd(Turn2RunEvent(1))
                addCmd(MoveAction(23, MoveAction.MoveMode.MOVE_OFFSET).also { it.setTarget(Vec2(0f, 30f)) })
                addCmd(ToggleAction(true))
                addCmd(MoveAction(1, MoveAction.MoveMode.MOVE_OFFSET).also { it.setTarget(Vec2(-90f, 27f)) })
                addCmd(ToggleAction(false))
                addCmd(SetBoolAction(false))
                addCmd(PutStickEvent())
            }
            "dog_fetch_go_to_initial" -> {
                addCmd(AllowHeadEvent(false))
                // The two branches differ only in how the dog turns and leaves its place; both
                // then queue the same walk back, turn and seat.
                if (cooldown.tick()) {
                    addCmd(MoveAction(1, MoveAction.MoveMode.MOVE_OFFSET).also {
                        it.setTarget(Vec2(0f, 27f))
                    })
                    addCmd(WaitTailEvent())
                    addCmd(WaitHeadEvent())
                    addCmd(TurnTrack(1))
                    addCmd(SetFlagAction(true))
                } else {
                    addCmd(WaitTailEvent())
                    addCmd(WaitHeadEvent())
                    addCmd(Turn2RunEvent(0))
                }
                addCmd(MoveAction(5, MoveAction.MoveMode.MOVE_OFFSET).also { it.setTarget(Vec2(0f, 30f)) })
                addCmd(WaitTailEvent())
                addCmd(WaitHeadEvent())
                addCmd(TurnTrack(2))
                addCmd(ResetAction())
                addCmd(MoveAction(0, MoveAction.MoveMode.MOVE_OFFSET).also { it.setTarget(Vec2(0f, 30f)) })
                addCmd(AnimationAction("idle/seat_start", true))
                addCmd(AllowHeadEvent(true))
            }
            "dog_fetch_pet" -> {
                // The DogActor's head tracks are switched off for the duration of the petting and
                // switched back on afterward.
                addCmd(AllowHeadEvent(false))
                addCmd(PetEvent())
                addCmd(AllowHeadEvent(true))
            }
        }
    }

    /**
     * Lowers the head track and drops the stick in front of the dog once the head level falls
     * below half.
     */
    inner class PutStickEvent : SceneAction() {
        private val label = "putStick"

        override fun getName(): String {
            return label
        }

        override fun update(deltaTime: Float) {
            // checkNotNull throws if track 2 has no entry. start() fills that track before the
            // first update.
            val track = checkNotNull(tracks[2])
            val trackTime = min(max(track.trackTime / track.trackDuration % 1f, 0f), 1f)
            // The level is 1 at 0.45 and 0 at 0.55, because the bounds are reversed; at 0.5 it is
            // 0.5.
            dogActor.setHeadStickLevel(MathUtil.inverseLerp(trackTime, 0.55f, 0.45f))
            val stickActor = findStickActor()
            if (stickActor != null && dogActor.getHeadStickLevel() < 0.5f) {
                stickActor.setWorldX(actor.getWorldX() + DogFetchScene.POSITIONS.getFetchOffset().getData()[0])
                // The stick's Y is set from the fetch offset alone, not relative to the dog. Z is
                // one above the dog so the stick draws in front.
                stickActor.setWorldY(DogFetchScene.POSITIONS.getFetchOffset().getData()[1])
                stickActor.setWorldZ(actor.getWorldZ() + 1f)
                stickActor.setRotation(0f)
                stickActor.setVisible(true)
            }
            waitTrack(2, deltaTime, { dogActor.setHeadStickLevel(0f) })
        }

        override fun start() {
            playAnimation(0, "walk/stay", false, false)
            playAnimation(2, "idle/tracks/head_stick_down", false, false)
        }
    }

    /**
     * Music takes priority. Otherwise the loop returns at the first owner whose message is active
     * and whose random wait has passed.
     */
    private fun createSeatBehavior(): ActorBehavior? {
        if (scriptQueue.isActive("music_play")) return MusicBehavior(this)
        val actions = ArrayList<OwnerBehavior>()
        for (owner in HouseOwner.entries) {
            // The wait is drawn afresh on each check, from 10 to 99 seconds since the dog's
            // timeMs.
            if (scriptQueue.isActive(EventNames.forOwner(owner)) && Clock.currentTimeMs() - dogActor.timeMs > Random.nextInt(10, 100) * 1000L) {
                actions.add(OwnerBehavior(owner, this))
            }
            if (actions.isEmpty()) continue
            return MathUtils.randomItem(actions.toTypedArray())
        }
        return null
    }

    /**
     * Only on the bench level is a behaviour offered; everywhere else the result is null.
     */
    override fun createAction(): CharacterBehavior? {
        return when {
            currentLevel == LandscapePart.BENCH -> createSeatBehavior()
            else -> null
        }
    }

    /**
     * Eases the dog toward a point beside the fetch scene's position until track 0 finishes.
     */
    inner class PetEvent : SceneAction() {
        private val label = "pet"

        override fun getName(): String {
            return label
        }

        override fun update(deltaTime: Float) {
            // requireNotNull throws IllegalArgumentException if the fetch scene is gone during the
            // petting.
            val s = requireNotNull(findFetchScript())
            val pos = s.worldPos
            pos.getData()[0] += -65f
            pos.getData()[1] += 1f
            val x = actor.getWorldX()
            val targetX = pos.getData()[0]
            actor.setWorldX(targetX + (x - targetX) * exp(-deltaTime * 2f))
            val z = actor.getWorldZ()
            // The scene's second coordinate is used as the dog's Z target, so the dog lines up in
            // depth, not in height.
            val targetZ = pos.getData()[1]
            // Both axes close by exp(-2·deltaTime) per update; at deltaTime 0.5 the factor is
            // about 0.368.
            actor.setWorldZ(targetZ + (z - targetZ) * exp(-deltaTime * 2f))
            waitTrack(0, deltaTime)
        }

        override fun start() {
            playAnimation(0, "walk/end", false)
            playAnimation(0, DogActor.getAnimations()[7], false, true)
        }
    }

    /**
     * Fades the tail track over 300 ms and waits out the same time before completing.
     */
    inner class WaitTailEvent : SceneAction() {
        private val label = "waitTail"
        private var timeLeft = 0

        override fun getName(): String {
            return label
        }

        private fun tickTailTimer(deltaTime: Float): Boolean {
            val ms = (deltaTime * 1000f).toInt()
            // At most 50 ms is counted per update, so the wait takes at least six updates even
            // when frames are long.
            timeLeft -= min(50, ms)
            return timeLeft <= 0
        }

        override fun update(deltaTime: Float) {
            waitUntil(deltaTime, { tickTailTimer(deltaTime) })
        }

        override fun start() {
            timeLeft = 300
            fadeOutTrack(1, 300 * 0.001f)
        }
    }

    /**
     * Speeds a running head track up to finish quickly, then cuts it off. With no running head
     * track, it fades the track and completes at once.
     */
    inner class WaitHeadEvent : SceneAction() {
        private val label = "waitHead"

        override fun getName(): String {
            return label
        }

        override fun update(deltaTime: Float) {
            waitTrack(2, deltaTime, { fadeOutTrack(2, 0f) })
        }

        override fun start() {
            val track = tracks[2]
            if (track == null || track.isComplete) {
                fadeOutTrack(2, 0.3f)
                setCurrentState(CompleteAction())
            } else {
                tracks[2]?.timeScale = 3f
            }
        }
    }

    /**
     * Sets the DogActor's head flag, which headState reads, and completes in the same start call.
     */
    inner class AllowHeadEvent(private val allowHead: Boolean) : SceneAction() {
        private val label = "allowHead($allowHead)"

        override fun getName(): String {
            return label
        }

        override fun start() {
            dogActor.setHeadAllowed(allowHead)
            setCurrentState(CompleteAction())
        }
    }

    override fun findLinkedScript(): AnimalScript {
        return IdlePathBehavior(actorView)
    }

    override fun findScriptAt(v: Vec2): AnimalScript {
        return WalkToPointBehavior(actorView, v)
    }

    /**
     * The speed scale comes from a debug setting, so tuning it changes all of the dog's movement.
     */
    override val speedScale: Float get() = LogFlags.villageRunScale

    override fun onEvent(o: Any) {
        // Anything other than an EventMessage throws ClassCastException here.
        handleFetchEvent(o as EventBus.EventMessage)
    }

    override fun getTimeScale(track: Int, name: String): Float {
        // Animations 0 and 1 always play at scale 1, overriding any scale the base class would
        // give.
        return if ((name == DogActor.getAnimations()[0] || name == DogActor.getAnimations()[1])) {
            1f
        } else super.getTimeScale(track, name)
    }

    /**
     * A new set is built on each call from animation indices 3 through 13.
     */
    fun getIdleTrackNames(): Set<String> = setOf(
            DogActor.getAnimations()[3],
            DogActor.getAnimations()[4],
            DogActor.getAnimations()[5],
            DogActor.getAnimations()[6],
            DogActor.getAnimations()[7],
            DogActor.getAnimations()[8],
        DogActor.getAnimations()[9],
        DogActor.getAnimations()[10],
        DogActor.getAnimations()[11],
        DogActor.getAnimations()[12],
            DogActor.getAnimations()[13]
    )

    /**
     * This behaviour never allows a move between landscape parts.
     */
    override fun canTransition(from: LandscapePart, to: LandscapePart): Boolean = false

    override fun setCurrentState(v: SceneAction) {
        // Cleared before every state change, so the catch gate never outlives the command that
        // raised it.
        headAllowed = false
        super.setCurrentState(v)
    }


    /** The village's bus, where the world's flags (such as music_play) are up or down. */
    protected val world: EventBus
        get() = scriptQueue

    /** The path network the dog walks on. */
    protected val map: PathSet
        get() = pathSet

    /**
     * The shared default generator; it is not seeded by this class.
     */
    protected val random: Random
        get() = Random.Default

    private var interruptible = true

    /** Whether the host's "dog" script may cut into this behaviour. */
    fun setInterruptible(value: Boolean) {
        interruptible = value
    }

    /** Whether the host's "dog" script may cut in: neither this behaviour nor the one it runs says no. */
    val isInterruptible: Boolean
        get() = interruptible && (currentEvent as? DogFetchBehavior)?.isInterruptible != false

    /** Whether the dog waits for what comes: no command is running or queued. */
    val isIdle: Boolean
        get() = currentCmd == null && commands.isEmpty()

    /** The state of the head: HEAD_OFF while its tracks may not play, HEAD_STICK with the stick in the mouth, HEAD_PLAYING while a head track plays, else HEAD_FREE. */
    fun headState(): Int = when {
        // The order matters: a disabled head reports HEAD_OFF even with the stick held, and a
        // stick level of 0.7 reports HEAD_STICK even while track 2 plays.
        !dogActor.isHeadAllowed() -> DogActor.HEAD_OFF
        dogActor.getHeadStickLevel() > 0.5f -> DogActor.HEAD_STICK
        isTrackActive(2) -> DogActor.HEAD_PLAYING
        else -> DogActor.HEAD_FREE
    }

    /** The speed the body's animations play at. */
    val timeScale: Float
        get() = spineObject.getState().getTimeScale()

    /** The gait the dog moves with, "walk" or "run": the group of its walking animations. */
    val animationGroup: String
        get() = getBaseAnim()

    /** The names played per track; the same as getTrackNames(). */
    val currentAnimations: Array<String>
        get() = getTrackNames()

    /** The time scale of an animation on a track; the same as trackSpeed. */
    fun animationSpeed(trackIndex: Int, name: String): Float = trackSpeed(trackIndex, name)

    fun enqueue(action: SceneAction) = addCmd(action)

    /** Queues a wait of the given milliseconds. */
    fun sleep(ms: Long) = addWait(ms)

    /** Runs the script as a command of this one. */
    fun runChild(child: Script) = addScript(child)

    fun requireActor(): Actor = actor

    /** Plays the animation on track 0 in turn: queued while the script runs, at once when it has ended. */
    fun startAnimation(name: String) {
        if (isRunning) addCmd(AnimationAction(name)) else playAnimation(0, name, false)
    }

    /**
     * Stops the track at once, with no fade.
     */
    fun clearTrack(trackIndex: Int) = stopAnimation(trackIndex, 0f)

    /** Finishes the running command once the track has completed; the same as updateTrack. */
    fun waitTrack(trackIndex: Int, dt: Float, onDone: (() -> Unit)? = null) = updateTrack(trackIndex, dt, onDone)

    /** Takes the item off the body (the slot is the item's own). */
    fun removeAttachment(itemName: String, slot: String) = removeAttachments(itemName)

    /** The dog stands free: not sitting, no stick in the mouth, head tracks on, not moving. */
    fun resetState() {
        dogActor.setSitting(false)
        dogActor.setHeadStickLevel(0f)
        dogActor.setHeadAllowed(true)
        stopMoving()
    }

    /** Puts the dog back on the ground where it stands, ending any settle in depth. */
    fun resetPosition() {
        // Zeroing bounceTime makes doTick return early, so the current Z stays where it is.
        actor.setWorldY(0f)
        baseZ = actor.getWorldZ()
        bounceTime = 0f
    }

    /**
     * Lets the head and tail tracks start afresh for the dog's new state (sitting or standing).
     * Standing up at the game's end, the dog stands free and its script ends with none of the
     * game's commands left, so the dog goes back to its own life.
     */
    fun updateState() {
        fadeOutTrack(1)
        fadeOutTrack(2)
        // Acts on whatever script the DogActor currently runs, and only when that script is a
        // DogFetchBehavior.
        if (!dogActor.isSitting()) (dogActor.script as? DogFetchBehavior)?.run { resetState(); finish() }
    }

    /** The paths the fetch game walks on: node 0 is the dog's seat by grandpa. */
    fun getBowlHomeOrPath(): PathSet = pathSet

    /** What the dog does after a step of a long walk: the level's behaviour, when one is offered. */
    open fun createFollowUp(): Script? = currentAction()?.takeIf { it.isAvailable() }?.createBehavior()

    /** Tells the actor of each animation started afresh on track 0, so it lays its head and tail tracks over it. */
    override fun playAnimation(
        trackIndex: Int,
        name: String,
        loop: Boolean,
        useSlot: Boolean,
        channel: Boolean,
        mixDuration: Float,
        timeScale: Float,
        clearAfter: Boolean,
    ): SpineTrackEntry? {
        val entry = super.playAnimation(trackIndex, name, loop, useSlot, channel, mixDuration, timeScale, clearAfter)
        // Only a fresh track-0 play not taken from a slot is reported; the script is recorded on
        // the actor before the callback.
        if (trackIndex == 0 && entry != null && !useSlot) {
            dogActor.animatingScript = this
            dogActor.onAnimationStart(0, false, false, Float.NaN, entry)
        }
        return entry
    }

    /** The dog walks and runs straight on with its gait's default cycle ("walk/default", "run/default"), the one its rules name. */
    override fun walkAnimFor(angle: Float, z: Boolean): String = "${getBaseAnim()}/default"

    protected fun getDogActor(): DogActor = dogActor

    companion object

}
