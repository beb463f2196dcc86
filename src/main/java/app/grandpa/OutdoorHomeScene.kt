package app.grandpa

import app.character.PathSet
import geom.Vec2
import util.DirectionUtils
import app.character.TurnableCharacter
import action.CompleteAction
import action.SceneAction
import debug.LogFlags
import anim.PetAnims
import stage.Actor
import kotlin.random.Random

/**
 * Base for outdoor grandpa scenes. It coordinates the grandpa skeleton with the village pet view
 * for home in and out, and adds umbrella, skin and skeleton-switch actions.
 */
abstract class OutdoorHomeScene
protected constructor
(name: String, actor: Actor, nearDoorImmediately: Int): TurnableCharacter(name, actor, nearDoorImmediately)
{
	private val spine get() = petActor.spineObject()
	private var homeState = 0
	private var walkAnimSuffix:String? = null
	private  var umbrellaVisible = false
	private var skelName = "grandpa"

	private val petActor = village.createPetView()

	// nothing to do once the pet view is loaded
	private fun onPetActorLoaded(loaded:Actor) {
	}

	private fun hidePetActor(scene:OutdoorHomeScene) {
		scene.petActor.setVisible(false)
	}

	override fun getHomeInAnimation(i:Int):Pair<String, String> {
		if (!isHandActive()) {
			when (i) {
				// Mode 1 and mode 2 use their dedicated scenes only when the skeleton has that
				// animation and no hand is active. Otherwise they fall back to the default home-in
				// animation below.
				1 -> if (spineObject.getState().hasAnimation(PetAnims.HOME_IN_NAMES[0])) {
					return Pair(PetAnims.HOME_IN_NAMES[0], "open_home_in_scene")
				}

				2 -> if (spineObject.getState().hasAnimation(PetAnims.HOME_IN_NAMES[5])) {
					return Pair(PetAnims.HOME_IN_NAMES[5], "open_scene_pig2")
				}
			}
		}
		val s = if (spineObject.getState().hasAnimation(PetAnims.HOME_IN_NAMES[1])) PetAnims.HOME_IN_NAMES[1] else PetAnims.HOME_IN_NAMES[2]
		return Pair(s, "open_home_in")
	}

	override fun onStarted() {
		super.onStarted()
		petActor.onLoad = {onPetActorLoaded(it)}
	}

	override fun getHomeOutAnimation(z:Boolean):Pair<String, String> {
		val s = when (homeState) {
			1 -> PetAnims.HOME_OUT_NAMES[0]
			2 -> PetAnims.HOME_OUT_NAMES[1]
			else -> PetAnims.HOME_OUT_NAMES[2]
		}
		val p = if (spineObject.getState().hasAnimation(s)) s else "home_out"
		// Happy and sad building animations are only used when the matching character animation
		// exists. If the pet spine lacks the chosen one, the plain building animation is used.
		var s2 = if (p == PetAnims.HOME_OUT_NAMES[0]) "open_home_out_happy" else if (p == PetAnims.HOME_OUT_NAMES[1]) "open_home_out_sad" else "open_home_out"
		if (!village.petSpine().hasAnimation(s2)) {
			s2 = "open_home_out"
		}
		return Pair(p, s2)
	}

	override fun onHomeIn(z: Boolean) {
		direction = 1
		// An active hand forces mode 0, the default home-in. Modes set the threshold: mode 1 is 3
		// seconds, mode 2 is 286 / 30 ≈ 9.53 seconds, the rest 1 second.
		val i = if (isHandActive()) 0 else pickOpenState()
		val p = getHomeInAnimation(i)
		homeInThreshold = when (i) {
			1 
			->3f
			2 
			-> 286 / 30f
			else -> 1f
		}

		val mainTrack = playAnimationDefault(0, p.first, false, z)
		val optionalTrack = village.petSpine().play(p.second, speedScale)
		// Tracks are paired only when both exist, so a missing pet animation leaves the main track
		// running on its own.
		if (mainTrack != null && optionalTrack != null) {
			trackPairs.add(Pair(mainTrack, optionalTrack))
		}
		if (i == 2) {
			petActor.setVisible(true)
			petActor.setDirection(2)
			petActor.setFlipX(false)
			petActor.setWorldX( actor.getWorldX())
			petActor.setWorldY( actor.getWorldY())
			// The pet view is drawn one step in front of the pet spine target in Z, so the door
			// scene covers the home.
			petActor.setWorldZ( checkNotNull(village.petSpine().target()).getWorldZ() + 1)
			spine.setPlaying(true)
			val pigCount = seededRandom.nextIntRange(3, 6)
			// The pig sound is delayed 120 frames at 30 fps, 4000 ms, and picks one of pig3 to
			// pig5 when nextIntRange excludes its upper bound.
			playSoundLater(120 * 1000L / 30L, "pig$pigCount.ogg")
			val animationName = listOf("scene/open_door", "scene/open_door2").random(Random)
			val openDoorTrack = spine.setAnimation(0, animationName, false, true)
			openDoorTrack.setTimeScale(speedScale)
			val scene = this
			openDoorTrack.runOnComplete { hidePetActor(scene) }
			if (mainTrack != null) {
				trackPairs.add(Pair(mainTrack, openDoorTrack))
			}
			// Updating once with zero time applies the first frame now, so the pet view doesn't
			// show a stale pose before the next tick.
			spine.update(0f)
		}
		village.petSpine().playAnimation("idle", 1f, true)
	}

	override protected fun getMixDuration(cur:String, next:String):Float {
		if (next == "umbrella/end_left") return 0f
		return super.getMixDuration(cur, next)
	}

	override fun onFinish() {
		super.onFinish()
		petActor.setVisible(false)
		removeItem("umbrella")
	}

	override fun onStart() {
		super.onStart()
		addCmd(SkeletonAction(skelName))
		addCmd(SkinAction(walkAnimSuffix))
	}

	override val speedScale: Float
		get() = LogFlags.speedFactor() * 1.3f

	override fun onUpdate(deltaTime: Long) {
		super.onUpdate(deltaTime)
		actor.worldZ += getDefaultScale() * deltaTime / 1000f
		// During home-in, a missing main track ends the scene immediately; a completed one only
		// hides the pet view.
		if (cmdType != HomeInState::class) return
		val track = tracks[0]
		if (track == null) {
			petActor.setVisible(false)
			setCurrentState(CompleteAction())
			return
		}
		if (track.isComplete()) {
			petActor.setVisible(false)
		}
	}
	
	protected open fun pickOpenState():Int {
		return seededRandom.nextInt(3)
	}

	protected fun isUmbrellaVisible():Boolean {return umbrellaVisible}

	protected fun playUmbrellaAnimation() {
		applyAttachment("umbrella", "animation", 1f)
	}

	protected fun setNakedColor(isSeasonSkin:Boolean) {
		// The fourth value is alpha: 1 for season skins, 0 otherwise; the four offsets stay 0.
		val transform = floatArrayOf(1f, 1f, 1f, (if (!isSeasonSkin) 0 else 1).toFloat(), 0f, 0f, 0f, 0f)
		for(slotName in PetAnims.colorSlotNames) {
			spineObject.setSlotColorTransform(slotName, transform)
		}
	}

	fun setHomeState(v:Int) {this.homeState = v}

	protected fun setSkelName(v:String) {this.skelName = v}

	override protected open fun buildAnimNames(cur:String, next:String):Array<String>? {
		var r:Array<String>? = null
		// Leaving water or a home-out animation goes to walking through walk/start; any other pair
		// from these sources gets no transition.
		if (cur == "swimming/get_out_of_water") {
			if (next == "walk/0") {
				r = arrayOf("walk/start")
			}
		} else if (PetAnims.HOME_OUT_NAMES.contains(cur)) {
			if (next == "walk/0") {
				r = arrayOf("walk/start")
			}
		} else {
			r = super.buildAnimNames(cur, next)
		}
		return r
	}

	protected fun setUmbrellaVisible(v:Boolean) {
		this.umbrellaVisible = v
	}

	protected fun setWalkAnimSuffix(v:String?) {
		this.walkAnimSuffix = v
	}

	override protected fun rotationAnimFor(walkAnim: String, z: Boolean): String? {
		var s:String? = null
		if (walkAnim == "walk/0" || walkAnim == "walk/45" || walkAnim == "run/run" || PetAnims.HOME_OUT_NAMES.contains(walkAnim) || walkAnim == "umbrella/start_left" || walkAnim == "umbrella/end_left" || walkAnim == "joy/joy_jump" || walkAnim == "stretch") {
			if (z) {s = "rotation/0"}
		}
		else if (walkAnim == "walk/from_45")
		{
			if (!z) {s = "rotation/from_45"}
		}
		else {
			s = super.rotationAnimFor(walkAnim, z)
		}
		return s
	}

	override fun getTimeScale(track:Int, name:String): Float {
		if (name == "walk/start") {
			return 0.75f
		}
		return super.getTimeScale(track, name)
	}

	
	init {
		this.inertia = InertiaMode.NO_INERTIA
		actor.setLayer(1)
		homeOutLeadTime = 0.6f
	}

	internal inner class SkeletonAction(skelName:String) : SceneAction()
	{
		private val label = "skeleton($skelName)"
		private val name = skelName

		override fun getName():String
		{
			return label
		}

		override fun start()
		{
			// Clearing the remembered track name forces the next animation to play fresh after the
			// skeleton swap.
			trackAnimNames[0] = ""
			spineObject.setSkeleton(this.name + ".skel")
			actorView.refresh()
			setUmbrellaVisible(false)
			finish()
		}
	}

	internal inner class StretchAction:SceneAction()
	{
		private val label:String = "stretch"
		override fun getName():String
		{
			return label
		}

		override fun update(t:Float) {
			scheduleFrame(0, t)
		}

		override fun start()
		{
			actor.setVisible(true)
			playAnimationDefault(0, "stretch", false)
		}
	}

	internal inner class SkinAction(name:String?):SceneAction()
	{
		/**
		 * A null suffix falls back to the skin set's default skin.
		 */
		private val name = name ?: village.skinSet().defaultSkin()
		override fun getName():String
		{
			return "skin($name)"
		}


		override fun start()
		{
			spineObject.getSkeleton().setSkin(this.name)
			// Resetting to the setup pose after a skin change keeps attachments from the previous
			// skin from showing.
			spineObject.getSkeleton().setToSetupPose()
			setNakedColor(seasonSkins.contains(this.name))
			finish()
		}
	}

	internal inner class UmbrellaCloseAction:SceneAction()
	{
		private val label = "umbrellaClose"

		override fun getName():String
		{
			return label
		}

		override fun update(t:Float) {
			scheduleFrame(0, t)
		}

		override fun start()
		{
			actor.setVisible(true)
			removeItem("umbrella")
			playAnimationDefault(0, "umbrella/end_left", false)
		}
	}

	internal inner class UmbrellaOpenAction:SceneAction()
	{
		private val label = "umbrellaOpen"

		override fun getName():String
		{
			return label
		}

		private fun attachUmbrella(scene:OutdoorHomeScene) {
			scene.attachItem(0, 0, "umbrella", null, 0f, 0.93f)
		}

		override fun update(t:Float)
		{
			val scene = this@OutdoorHomeScene
			scheduleFrame(0, t) { attachUmbrella(scene) }
		}

		override fun start()
		{
			actor.setVisible(true)
			playAnimationDefault(0, "umbrella/start_left", false)
		}
	}

	companion object {
		val headSlots = arrayOf<String>("head_3_2", "head_face", "head_face_back", "head_profil", "man_0006_ear", "man_0006_face", "man_0007_hare", "man_0008_head_shadow", "man_0009_head_back")

		val seasonSkins = arrayOf<String>("sport", "sport2", "winter", "winter2", "winter_american")

		val nakedSkins = arrayOf<String>("naked_flowers", "naked_gray", "naked_strip")

		/** The skins grandpa may wear out of doors with nothing on top: the naked ones. */
		val walkAnimSuffices: Array<String>
			get() = nakedSkins

        /** The slots of the axe, which the walk always shows and the other animations leave as they set them. */
        fun slotNames(): Array<String> = arrayOf("axe")
	}


    /** Sideways speed (world units a second, along z) that the scene's own animation gives the figure. */
    protected open fun getDefaultScale(): Float = 0f

    private var repeating = false
    private var ignoreDirection = false

    /** Whether the scene goes round its course for ever, never ending on its own. */
    fun isRepeating(): Boolean = repeating

    protected fun setRepeating(value: Boolean) {
        repeating = value
    }

    /** A scene that ignores the direction turns round at once, without the turning animations. */
    protected fun setIgnoreDirection(value: Boolean) {
        ignoreDirection = value
    }

    override fun onAnimDone(log: Boolean, nextAnim: String, lambda: () -> Unit) {
        if (!ignoreDirection) return super.onAnimDone(log, nextAnim, lambda)
        direction = DirectionUtils.flip(direction)
        lambda()
    }

    /** Draws the figure in front of the door from that far (s) into the home-in on. */
    protected fun setPinned(threshold: Float) {
        homeInThreshold = threshold
    }

    /** Seconds the scene has run, under the name some scenes read it by. */
    val animAngle: Float
        get() = elapsedTime

    /** The path network the scene walks on; the same as pathSet. */
    val nodes: PathSet
        get() = pathSet

    /** The factor of the scene's own walking speed; the same as walkSpeed. */
    val speedMultiplier: Float
        get() = walkSpeed

    /** Puts the figure at a path node at once, as the scene's start. */
    protected fun setStartPosition(node: Int) = moveToNode(node)

    /** Puts the figure at a path node, shifted along x, at once. */
    protected fun setPathCommandTarget(node: Int, offsetX: Float) = moveToNodeOffsetVec(node, Vec2(offsetX, 0f))

    /** Puts the figure at a world point (x, z) at once. */
    protected fun moveActorToPos(point: Vec2) {
        actor.worldX = point.x()
        actor.worldZ = point.y()
        actor.isVisible = true
    }

    /** Queues grandpa's coming out of the house, the usual start of a scene. */
    protected fun exitHome() = addHomeOutBehaviors()

    protected fun startFromHome() = exitHome()

    protected fun addHomeIn() = exitHome()

    /** Queues the coming out of the house that ends facing right. */
    protected fun moveToNodeWithTurn() = addHomeOutBehaviors(1)

    /** Queues a turn to face the direction given. */
    protected fun turnTo(direction: Int) = addCmd(TurnState(direction))

    /** Stops what the scene is doing: the queue is emptied, the running command ends and the figure stands. */
    protected fun pullOver() {
        clearCommands()
        currentCmd?.finish()
        stopMoving()
    }

    /** Plays an animation on a track; the same as playAnimationDefault. */
    fun setAnimation(trackIndex: Int, name: String, loop: Boolean) = playAnimationDefault(trackIndex, name, loop)

    /** Finishes the running command once the track has completed; the same as updateTrack. */
    fun scheduleFrame(trackIndex: Int, dt: Float, onDone: (() -> Unit)? = null) = updateTrack(trackIndex, dt, onDone)

    fun tickTrack(trackIndex: Int, dt: Float, onDone: (() -> Unit)? = null) = updateTrack(trackIndex, dt, onDone)

    fun waitTrackEnd(trackIndex: Int, dt: Float, onDone: (() -> Unit)? = null) = updateTrack(trackIndex, dt, onDone)

    /** Keeps the nearby actors apart from the figure for a frame; the same as separateNearbyActors. */
    protected fun applyProgress(dt: Float) = separateNearbyActors(dt)


    /** Finishes the running command once the track has completed; the same as updateTrack. */
    fun updateAnimation(trackIndex: Int, dt: Float, onDone: (() -> Unit)? = null) = updateTrack(trackIndex, dt, onDone)

    /** Ends the scene at once; the same as finish(). */
    protected fun onStop() = finish()


    /** Queues grandpa's coming out of the house; the same as exitHome. */
    protected fun addBehaviors() = exitHome()
}
