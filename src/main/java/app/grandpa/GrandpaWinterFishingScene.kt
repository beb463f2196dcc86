/*
 * Runs grandpa's winter-fishing outing, driven by a command queue. doStart posts a "fishing"
 * event, places him at node 18 or queues the walk out of the house, then queues the opening
 * animations and attaches the bucket. Each time the queue empties, onQueueEmpty picks the next
 * action at random until 180 seconds have passed, then queues the finish and the walk home. Sleep
 * is tracked as the "fishing_sleep" event on scriptQueue. fishType is written when a success
 * action starts and read by that action's update.
 */
package app.grandpa

import app.pet.idle.IdleScript
import action.AnimationAction
import action.PauseAction
import action.ResetAction
import action.SceneAction
import action.StopAction
import lighting.Lighting
import debug.LogFlags
import events.EventBus.EventMessage as EventBusEvent
import events.EventBus.EventListener as EventBusListener
import math.MathUtil
import geom.Vec2
import geom.Vec4
import color.ColorTransform
import color.Easing
import stage.Actor
import kotlin.random.Random

class GrandpaWinterFishingScene(actor: Actor, count: Int): OutdoorHomeScene("grandpa_winter_fishing", actor, count), EventBusListener{
	/**
	 * Only ever set to true here; once set, every later empty queue while asleep keeps him
	 * sleeping.
	 */
	private var interactionRequested = false
    /**
     * Empty until the first success action starts, so the gold tint cannot run before then.
     */
    private var fishType:String = "";

    private fun startSleep() {
		scriptQueue.post(ActionCmd("fishing_sleep"))
		setHeadMode(HeadMode.NONE)
		addPlayAnimationDefault("winter_fishing/sleep/start")
	}

	/**
	 * Skips attaching if the village was disposed while the bucket skeleton was loading.
	 */
	private fun onBucketLoaded(bucket:Actor, loaded:Actor) {
		if (village.disposed) return
		village.rootNode().addChild(bucket)
	}

	/**
	 * Ignores events with other names and scripts that are not IdleScript; getScript returning
	 * null throws.
	 */
	fun onInteractionRequest(event: EventBusEvent) {
        if (event.name != "interaction_request") return
        val script = checkNotNull(event.getScript())
        if (script !is IdleScript) return
		interactionRequested = true
		val sleep = scriptQueue.hasEvent("fishing_sleep")
		// Throws IllegalStateException if a request arrives while he is not asleep, so no response
		// is posted then.
		check(sleep)
		scriptQueue.post(EventBusEvent("interaction_response", this, 1))
	}

	override fun onStarted() {
		super.onStarted()
		val bucket = Actor(landscapeView)
		bucket.isVisible = false
		bucket.setName("bucket")
		bucket.setSkin("grandpa")
		bucket.setSkeletonName("grandpa")
		bucket.setSkeletonFiles(arrayOf("bucket.skel"))
		bucket.setAnimationName("animation")
		bucket.setScale(1f)
		// The bucket joins the scene root only once its skeleton has loaded.
		bucket.onLoad = {onBucketLoaded(bucket, it)}
	}

	/**
	 * Clears the garbage, fish and glare attachments so props from one action do not carry into
	 * the next.
	 */
	override fun setCurrentState(v: SceneAction) {
		spineObject.setAttachment("garbage", "")
		spineObject.setAttachment("fish", "")
		spineObject.setAttachment("fx_0003_glare_3", "")
		super.setCurrentState(v)
	}

	override fun getMixDuration(cur:String, next:String):Float {
		// These animations cut in with no blend from the previous pose.
		if ((next in arrayOf("winter_fishing/start", "winter_fishing/success", "winter_fishing/fail", "winter_fishing/fail_cola"))) return 0f
		return super.getMixDuration(cur, next)
	}

	override fun onStart() {
		super.onStart()
		scriptQueue.attachListener(this)
	}

	override fun onQueueEmpty() {
        // Draws are independent. Awake, the chances are: idle 0.7, sleep 0.3×0.4 = 0.12, fail
        // 0.18×0.3 = 0.054 (cola 0.0162 of it), and success 0.126.
        if (elapsedTime <= 180f) {
            if (scriptQueue.hasEvent("fishing_sleep")) {
                // While asleep he stays asleep 80% of the time. Otherwise he wakes, and the same
                // call goes on to pick an action.
                if (interactionRequested || (Random.nextFloat() < 0.8f)) {
                    addCmd(SleepAction())
                    return
                }
                else {
                    wakeUp()
                }
            }

            if (Random.nextFloat() < 0.7f) {
                addCmd(FishingAction("winter_fishing/idle"))
            } else if (Random.nextFloat() < 0.4f) {
                startSleep()
            } else if (Random.nextFloat() < 0.3f) {
                if (Random.nextFloat() < 0.3f) {
                    addCmd(FishingFailAction("winter_fishing/fail_cola"))
                } else {
                    addCmd(FishingFailAction("winter_fishing/fail"))
                }
            } else {
                addCmd(FishingAction("winter_fishing/success"))
            }
        }
        else {
            // fished long enough: pack up and go home
            scriptQueue.cancelEvent("fishing")
            // The finish sequence runs last, because the queue is refilled here and the random
            // choice is not reached again.
            finishFishing()
        }

	}

	override fun doPlay() {
		scriptQueue.addListener("interaction_request", this)
	}

	override fun doStart() {
		scriptQueue.post(ActionCmd("fishing"))
		// With mask 1 he is placed at node 18 facing direction 1; otherwise the exit from the
		// house is queued first.
		if (hasMask(1)) {
			setAnchor(18)
			direction = 1
		} else {
			goHome()
		}

		addCmd(PauseAction(40))
		addCmd(TurnState(1))
		addCmd(FishingAction("winter_fishing/start"))
		addCmd(FishingAction("winter_fishing/drill_hole"))
		addCmd(FishingAction("winter_fishing/start_2"))
		// Runs at once, before the queued commands. The "winter_fishing/start" action removes the
		// bucket again when it starts.
		attachItem(1, 1, "bucket", null, 0f, 1f, Vec2(0f, -40f))
	}

	override val speedScale: Float
		get() = LogFlags.speedFactor() * 1f

	override fun onEvent(it:Any) {
		// Any argument that is not an EventBusEvent throws ClassCastException.
		onInteractionRequest(it as EventBusEvent)
	}

	/**
	 * Finish animation, a short pause, stop, home-in, then reset, in that order.
	 */
	private fun finishFishing() {
		addCmd(FishingAction("winter_fishing/finish"))
		addCmd(PauseAction(2))
		addCmd(StopAction())
		addCmd(HomeInState())
		addCmd(ResetAction())
	}

	private fun wakeUp() {
		scriptQueue.cancelEvent("fishing_sleep")
		setHeadMode(HeadMode.RANDOM)
		addPlayAnimationDefault("winter_fishing/sleep/finish")
	}

	/** Puts the character at the path node at once. */
	private fun setAnchor(node: Int) = moveToNode(node)

	/** Queues the walk out of the house. */
	private fun goHome() = exitHome()

	internal inner class FishingAction(
		private val animationName: String
	): SceneAction() {
		private val label:String = "action($animationName)"

		override fun getName():String {
			return label
		}

		private fun attachBucketIfFinished(scene: GrandpaWinterFishingScene) {
			if (animationName == "winter_fishing/finish") {
				scene.attachItem(1, 1, "bucket", null, 0f, 1f, Vec2(0f, -40f))
			}
		}

		override fun update(t:Float) {
			// The gold tint runs only for a success whose drawn fishType is the literal
			// "gold_fish".
			if (animationName == "winter_fishing/success" && fishType == "gold_fish") {
				// the gold fish glows: tint the fish and glare slots, then add a warm glow to the ground-lit body
				val highlightEnd = 185 / 30f
				val glareWaveStart = 64 / 30f
				val glareWaveEnd = 213 / 30f
				val intensitySpeed = 60f
				val intensityDepth = 0.5f
				val entry = checkNotNull(tracks[0])
				val intensity = Easing.ease(elapsedTime, intensitySpeed, intensityDepth)
				val ct = ColorTransform.copy(spineObject.requestColorTransform())
				Lighting.apply(landscapeView.root(), ct, actor.getDistanceMeters(), "light")
				val ctFish = ColorTransform.multiply(ct, Vec4(1f, 1f, 1f, intensity))
				val trackTime = entry.getTrackTime()
				if (trackTime < highlightEnd) {
					val ctGlare = ColorTransform.multiply(ctFish, Vec4(1f, 1f, 1f, 0.75f))
					spineObject.setSlotColorTransform("fish", ctFish, true)
					spineObject.setSlotColorTransform("fx_0003_glare_3", ctGlare, true)
				}
				val glareWave = MathUtil.lerp(glareWaveStart, glareWaveEnd, trackTime)
				val colorTransform = spineObject.requestColorTransform()
				val glareTintColor = Vec4(1f, 0.9f, 0.3f, intensity * glareWave * 0.5f)
				Lighting.apply(landscapeView.root(), colorTransform, actor.getDistanceMeters(), "ground")
				// Adds the tint's RGB, each weighted by its alpha, to the first three entries of
				// the ground-lit transform.
				colorTransform[0] = colorTransform[0] + (glareTintColor.toArray()[0] * glareTintColor.toArray()[3])
				colorTransform[1] = colorTransform[1] + (glareTintColor.toArray()[1] * glareTintColor.toArray()[3])
				colorTransform[2] = colorTransform[2] + (glareTintColor.toArray()[2] * glareTintColor.toArray()[3])
				spineObject.applyColorTransform()
			}
			val scene = this@GrandpaWinterFishingScene
			// Once track 0 completes, the bucket is reattached, but only after the finish
			// animation.
			scheduleFrame(0, t) { attachBucketIfFinished(scene) }
		}

		override fun start() {
			playAnimationDefault(0, animationName, false)
			if (animationName == "winter_fishing/start") {
				removeItem("bucket")
			} else if (animationName == "winter_fishing/success") {
				// The first entry of FISH_TYPES gets the alternate glare attachment; the colour
				// tint in update is keyed to the literal "gold_fish".
				fishType = GrandpaFishing.FISH_TYPES.random(Random)
				spineObject.setAttachment("fish", fishType)
				if (fishType == GrandpaFishing.FISH_TYPES.first()) {
					spineObject.setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
				}
			}
		}
	}

	internal inner class FishingFailAction(private val animationName: String): AnimationAction(animationName) {
		private val label = "fishingFail"

		override fun getName():String {
			return label
		}

		override fun start() {
			super.start()
			// The cola failure shows "cola"; any other failure shows a random junk item.
			spineObject.setAttachment("garbage", if (animationName != "winter_fishing/fail_cola") GrandpaFishing.JUNK_ITEMS.random(Random) else "cola")
		}
	}

	internal inner class SleepAction: AnimationAction("winter_fishing/sleep/default") {
		private val animationName = "winter_fishing/sleep/default"

		override fun getName(): String {
			return animationName
		}

		override fun start() {
			// The snore sound starts before the sleep animation begins.
			playSound("snore.ogg")
			super.start()
		}
	}

	companion object
}
