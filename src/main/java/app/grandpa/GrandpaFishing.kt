/*
 * Drives a scripted outdoor scene where an actor with the fisherman skeleton walks to a spot,
 * fishes, and later walks back home. Steps are queued with addCmd; each time the queue runs dry,
 * onQueueEmpty rolls a random outcome (idle, dozing, a junk catch or a fish catch) until
 * elapsedTime passes 180, then queues the way home. Inner state classes play the animations and
 * set Spine attachments and slot color transforms for the fish, garbage and glare slots, sharing
 * the outer scene's fishName, fishType and alpha fields. While the scene plays it listens for
 * interaction requests, answering them during the doze state; once one has come, later rolls keep
 * the fisherman asleep. A fishType of "goldenFish" skips the walk out of the house and opens with
 * a one-time gold fish catch that glows and lights the ground.
 */
package app.grandpa

import action.AnimationAction
import action.MoveAction
import action.ResetAction
import action.SceneAction
import action.StopAction
import stage.Actor
import app.character.ScriptBase
import app.character.TurnableCharacter
import events.EventBus
import color.ColorMath
import core.Interpolation
import color.ColorTransform
import math.MathUtil
import app.pet.idle.InteractionRequester
import debug.LogFlags
import kotlin.random.Random

class GrandpaFishing(actor: Actor, delayMs: Int) : OutdoorHomeScene("grandpa_fishing", actor, delayMs), EventBus.EventListener {
    /**
     * Set by the first gold catch so a "goldenFish" scene forces the gold fish only once.
     */
    private var goldFishCaught: Boolean = false
    var fishType: String? = null
    /**
     * Only ever set to true here, so after one interaction every later roll during a doze keeps
     * him asleep.
     */
    private var interacted: Boolean = false
    private var fishAlpha: Float = 1f
    private var garbageAlpha: Float = 1f
    private var fishName: String = ""
    /**
     * Playback speed follows the global time scale from LogFlags.
     */
    override val speedScale: Float
        get() = 1f * LogFlags.timeScale()

    init {
        direction = 2
        setSkelName("fisherman")
        actor.setDirection(2)
    }

    override fun doPlay() {
        // Subscribes only while playing; doPause removes the listener, so requests during a pause
        // get no answer.
        scriptQueue.subscribe("interaction_request", this)
    }

    override fun doPause() {
        scriptQueue.unsubscribe(this)
    }

    override fun doStart() {
        scriptQueue.dispatch(ScriptBase.ActionCmd("fishing"))
        // Without mask 1 and outside the golden case, the fisherman first leaves the house and
        // walks through node 3 to node 18; otherwise he moves straight to node 18.
        if (!hasMask(1) && fishType != "goldenFish") {
            startHomeIn()
            val move = MoveAction(3, MoveAction.MoveMode.MOVE)
            addCmd(move)
            val move2 = MoveAction(18, MoveAction.MoveMode.MOVE)
            addCmd(move2)
        } else {
            addMoveCmd(18)
        }
        // The golden case opens with a catch instead of the casting animation.
        if (fishType == "goldenFish") {
            addCmd(FishingSuccessState())
        } else {
            addCmd(StartFishingState())
        }
    }

    override fun onQueueEmpty() {
        // The elapsed-time check runs before the doze check, so a dozing fisherman past 180 goes
        // straight home without the sleep-end animation.
        if (elapsedTime > 180f) {
            scriptQueue.removeState("fishing")
            resetFishing()
            return
        } else if (scriptQueue.hasState("fishing_sleep")) {
            // Each call draws a fresh random number: 80% of rolls, or all rolls after an
            // interaction, queue another sleep idle; the rest end the doze and fall through to the
            // outcome roll below.
            if (interacted || Random.nextFloat() < 0.8f) {
                addCmd(SleepIdleState())
                return
            }
            endSleep()
        }
        // Each branch draws its own number, so the chances nest: idle 0.7, doze 0.3×0.4 = 0.12,
        // fail 0.18×0.3 = 0.054 (cola in 30% of those), success the remaining 0.126.
        if (Random.nextFloat() < 0.7f) {
            addCmd(AnimationAction("fishing_idle"))
        } else if (Random.nextFloat() < 0.4f) {
            startSleep()
        } else if (Random.nextFloat() < 0.3f) {
            if (Random.nextFloat() < 0.3f) {
                addCmd(FishingFailState("fishing_fail_cola"))
            } else {
                addCmd(FishingFailState("fishing_fail"))
            }
        } else {
            addCmd(FishingSuccessState())
        }
    }

    /**
     * Queues, in order, the finish animation, the move to node 2, a stop, homing with threshold 4
     * and a reset; the homing needs the threshold set before HomeInState runs.
     */
    private fun resetFishing() {
        addCmd(StopFishingState())
        addCmd(MoveAction(2, MoveAction.MoveMode.MOVE))
        addCmd(StopAction())
        homeInThreshold = 4f
        addCmd(HomeInState())
        addCmd(ResetAction())
    }

    override fun onEvent(message: Any) {
        handleInteraction(message as EventBus.EventMessage)
    }

    /**
     * Once the "fishing" state is gone, the fish, garbage and glare are hidden before each new
     * state starts, so no catch stays visible on the way home.
     */
    override fun setCurrentState(v: SceneAction) {
        if (isLeaving()) {
            applyFishAlpha(0f)
            applyGarbageAlpha(0f)
            spineObject.setAttachment("glare", "")
            spineObject.setAttachment("glare_in_bucket", "")
        }
        super.setCurrentState(v)
    }

    private fun endSleep() {
        scriptQueue.removeState("fishing_sleep")
        addPlayAnimationDefault("fishing_sleep_end")
    }

    private fun applyFishAlpha(value: Float) {
        fishAlpha = value
        // The first four values scale RGBA; only alpha changes here, the last four are zero.
        val transform = floatArrayOf(1f, 1f, 1f, value, 0f, 0f, 0f, 0f)
        spineObject.setSlotColorTransform("fish", transform)
    }

    private fun applyGarbageAlpha(value: Float) {
        garbageAlpha = value
        var i = 0
        val list = garbageSlots
        while (true) {
            if (i >= list.size) {
                return
            }
            val slotName = list[i]
            val transform = floatArrayOf(1f, 1f, 1f, value, 0f, 0f, 0f, 0f)
            spineObject.setSlotColorTransform(slotName, transform)
            i++
        }
    }

    private fun startSleep() {
        scriptQueue.dispatch(ScriptBase.ActionCmd("fishing_sleep"))
        addPlayAnimationDefault("fishing_sleep_start")
    }

    fun handleInteraction(message: EventBus.EventMessage) {
        if (message.name == "interaction_request") {
            // A request without a sender throws; senders that are not InteractionRequester are
            // ignored.
            val value = checkNotNull(message.sender)
            if (value is InteractionRequester) {
                interacted = true
                // Answering is only valid while dozing; outside the "fishing_sleep" state check
                // throws IllegalStateException.
                check(scriptQueue.hasState("fishing_sleep"))
                // The response carries this scene and the value 1 back on the queue.
                val message2 = EventBus.EventMessage("interaction_response", this, 1)
                scriptQueue.dispatch(message2)
            }
        }
    }

    protected override fun getMixDuration(cur: String, next: String): Float {
        // Casting and the walk after finishing blend over 0.9; "fishing_fail" cuts in with no
        // blend, while "fishing_fail_cola" falls through to the default mix.
        if (next == "fishing_start") {
            return 0.9f
        }
        if (cur == "fishing_finish" && next == "walk_normal") {
            return 0.9f
        }
        if (next == "fishing_fail") {
            return 0f
        }
        return super.getMixDuration(cur, next)
    }

    /** Queues the walk out of the house. */
    private fun startHomeIn() = exitHome()

    private fun addMoveCmd(node: Int) = addCmd(MoveAction(node, MoveAction.MoveMode.MOVE))

    /** Whether the scene has stopped fishing and is on its way home. */
    private fun isLeaving(): Boolean = !scriptQueue.isRunning("fishing")

    private fun getStage() = landscapeView.getStage()

    private fun playTrackAnimation(trackIndex: Int, name: String, loop: Boolean, queue: Boolean) = playAnimation(trackIndex, name, loop, queue)

    inner class StartFishingState() : AnimationAction("fishing_start") {
        private val stateName: String = "startFishing"

        override fun getName(): String {
            return stateName
        }

        override fun start() {
            // Faces direction 2 before the casting animation starts.
            this@GrandpaFishing.direction = 2
            super.start()
        }
    }

    inner class StopFishingState() : AnimationAction("fishing_finish") {
        private val stateName: String = "stopFishing"

        override fun getName(): String {
            return stateName
        }

        override fun update(dt: Float) {
            val scene = this@GrandpaFishing
            // The callback turns the fisherman to direction 1 from within the animation update.
            updateAnimation(0, dt) {
                scene.direction = 1
            }
        }

        override fun start() {
            this@GrandpaFishing.direction = 2
            super.start()
        }
    }

    inner class FishingSuccessState() : SceneAction() {
        private val stateName: String = "fishingSuccess"

        override fun update(delta: Float) {
            val scene = this@GrandpaFishing
            // Only the gold fish gets per-frame lighting; any other fish just keeps both glares
            // and the bucket fish hidden.
            if (scene.fishName == "gold_fish") {
                // 293 / 30 ≈ 9.77 is the track time at which the held fish gives way to the
                // bucket.
                val fishEndTime = 293 / 30f
                val trackEntry = checkNotNull(scene.tracks[0])
                // targetAlpha pulses with elapsedTime and scales the alpha of the fish and both
                // glares.
                val targetAlpha = Interpolation.wave(scene.elapsedTime, 60f, 0.5f)
                val lightTransform = ColorMath.copy(scene.spineObject.requestColorTransform())
                // The fish color starts from the scene's lit color so the glow matches the stage
                // light at the actor's distance.
                scene.getStage().getLight().applyLight(lightTransform, scene.actor.distanceMeters, "light")
                val fishTransform = ColorMath.multiply(lightTransform, ColorTransform(1f, 1f, 1f, targetAlpha))
                val trackTime = trackEntry.trackTime
                // The gold fish glows while held, afterwards the glow moves to the bucket
                if (trackTime < fishEndTime) {
                    val glareTransform = ColorMath.multiply(fishTransform, ColorTransform(1f, 1f, 1f, 0.75f))
                    scene.spineObject.setSlotColorTransform("fish", fishTransform, true)
                    scene.spineObject.setSlotColorTransform("glare", glareTransform, true)
                    scene.spineObject.setSlotColorTransform("glare_in_bucket", ColorMath.alphaTransform(0f))
                    scene.spineObject.setSlotColorTransform("fish_in_bucket", ColorMath.alphaTransform(-1f))
                } else {
                    // Past the hand-over time, fade from MathUtil.inverseLerp scales the bucket
                    // glare's alpha, capped at 0.75.
                    val fade = MathUtil.inverseLerp(trackTime, trackEntry.trackDuration, fishEndTime)
                    val bucketGlareTransform = ColorMath.multiply(fishTransform, ColorTransform(1f, 1f, 1f, fade * 0.75f))
                    scene.spineObject.setSlotColorTransform("fish_in_bucket", fishTransform, true)
                    scene.spineObject.setSlotColorTransform("glare", ColorMath.alphaTransform(0f))
                    scene.spineObject.setSlotColorTransform("glare_in_bucket", bucketGlareTransform, true)
                    scene.applyFishAlpha(-1f)
                }
                if (!LogFlags.liteMode) {
                    // lightAmount weights the glow by track time between 192 / 30 = 6.4 and 449 /
                    // 30 ≈ 14.97.
                    val lightAmount = MathUtil.rangeFactor(192 / 30f, 449 / 30f, trackTime)
                    val groundTransform = scene.spineObject.requestColorTransform()
                    // Warm glow cast on the ground
                    val glow = ColorTransform(1f, 0.9f, 0.3f, targetAlpha * lightAmount * 0.5f)
                    scene.getStage().getLight().applyLight(groundTransform, scene.actor.distanceMeters, "ground")
                    // Each RGB channel is raised by the glow color times its alpha, e.g. red by 1
                    // × targetAlpha × lightAmount × 0.5.
                    groundTransform[0] += glow.toArray()[0] * glow.toArray()[3]
                    groundTransform[1] += glow.toArray()[1] * glow.toArray()[3]
                    groundTransform[2] += glow.toArray()[2] * glow.toArray()[3]
                    scene.spineObject.applyColorTransform()
                }
            } else {
                scene.spineObject.setSlotColorTransform("glare", ColorMath.alphaTransform(0f), true)
                scene.spineObject.setSlotColorTransform("glare_in_bucket", ColorMath.alphaTransform(0f))
                scene.spineObject.setSlotColorTransform("fish_in_bucket", ColorMath.alphaTransform(-1f))
            }
            // The track advances after the color work.
            updateTrack(0, delta)
        }

        override fun start() {
            val scene = this@GrandpaFishing
            val event = ScriptBase.ActionCmd("fishing_success")
            scene.scriptQueue.dispatch(event)
            val trackEntry = scene.playTrackAnimation(0, "fishing_success", false, false)
            // fishNames includes "gold_fish", so a random pick can also land on the glowing fish
            // without the forced track time.
            scene.fishName = fishNames.random()
            if (scene.fishType == "goldenFish" && !scene.goldFishCaught) {
                scene.fishName = "gold_fish"
                scene.goldFishCaught = true
                // Starting the gold catch at 110 / 30 ≈ 3.67 skips the start of the success track.
                checkNotNull(trackEntry).trackTime = 110 / 30f
            }
            scene.spineObject.setAttachment("fish", scene.fishName)
            if (scene.fishName == "gold_fish") {
                scene.spineObject.setAttachment("glare", "fx_0003_glare_1")
                scene.spineObject.setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                scene.spineObject.setAttachment("glare", "")
                scene.spineObject.setAttachment("glare_in_bucket", "")
            }
            scene.applyFishAlpha(1f)
            scene.applyFishAlpha(-1f)
        }

        override fun getName(): String {
            return stateName
        }

        override fun onFinish() {
            super.onFinish()
            // Clears the "fishing_success" state that start dispatched.
            this@GrandpaFishing.scriptQueue.removeState("fishing_success")
        }
    }

    inner class FishingFailState(private val failAnimation: String) : AnimationAction(failAnimation) {
        private val stateName: String = "fishingFail"

        override fun getName(): String {
            return stateName
        }

        override fun start() {
            super.start()
            // The cola animation always shows the cola; the plain fail picks any junk item, which
            // can also be the cola.
            val itemName: String = if (failAnimation == "fishing_fail_cola") "cola" else junkItems.random()
            val scene = this@GrandpaFishing
            var i = 0
            val list = garbageSlots
            while (true) {
                if (i >= list.size) {
                    // Both garbage slots carry the same item before their alpha is set.
                    scene.applyGarbageAlpha(1f)
                    scene.applyGarbageAlpha(-1f)
                    return
                }
                val slotName = list[i]
                scene.spineObject.setAttachment(slotName, itemName)
                i++
            }
        }
    }

    inner class SleepIdleState() : AnimationAction("fishing_sleep_idle") {
        private val stateName: String = "fishing_sleep_idle"

        override fun getName(): String {
            return stateName
        }

        /**
         * The snore sound plays on every start, so each queued sleep idle snores again.
         */
        override fun start() {
            val scene = this@GrandpaFishing
            val fileName = "snore.ogg"
            scene.playSound(fileName)
            super.start()
        }
    }

    companion object {
        val garbageSlots = listOf("garbage", "garbage2")
        val junkItems = listOf("banka", "boot", "cola")
        val fishNames = listOf("fish_1", "fish_2", "fish_3", "gold_fish")

        /** The fish of the ice hole; the first, the gold fish, glares. */
        val FISH_TYPES = listOf("gold_fish", "fish_1", "fish_2", "fish_3")

        /**
         * Refers to the same list object as junkItems.
         */
        val JUNK_ITEMS = junkItems
    }
}
