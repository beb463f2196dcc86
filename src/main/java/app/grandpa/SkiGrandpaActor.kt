/*
 * Drives a skier actor back and forth across an outdoor landscape while cycling through three ski
 * animations. doStart picks a side, and moveAlongRoad snaps the body onto the selected path set
 * and queues a RouteSkiAction toward the first or last path node; onQueueEmpty later re-selects
 * the paths, sends him back and queues a reset. startAnimation and playAnimationSequence call each
 * other through completion callbacks, so the sequences keep going while the actor runs. The track
 * playing drives velocity, getMoveSpeed and getDefaultScale, and the "beware_road" and "disappear"
 * events toggle bewareRoadActive, which changes the speed and scale of "ski/walk".
 */
package app.grandpa

import stage.Actor
import app.character.ScriptBase
import events.EventBus
import geom.Vec2
import behavior.Mood
import action.MoveAction
import action.PauseAction
import action.ResetAction
import util.DirectionUtils
import rs.core.log

class SkiGrandpaActor(actor: Actor, mood: Mood, i: Int = 0) : OutdoorHomeScene("grandpa_ski", actor, i), EventBus.EventListener {
    /**
     * Index into animationNames of the sequence now playing; updateSpeed maps 0, 1 and 2 to speeds
     * 12, 8 and 5.
     */
    private var currentTrackIndex = 0
    private var bewareRoadActive = false
    private var variant: String? = null
    /**
     * Used both as the playback time scale of the three ski animations and as a multiplier on the
     * speeds in getMoveSpeed and the swing in getDefaultScale.
     */
    private val frameTimeScale = 1.0f / speedScale
    private val animationNames = arrayOf("ski/push2", "ski/walk2", "ski/walk")

    init {
        this.inertia = ScriptBase.InertiaMode.INERTIA
        val initialScale = 0.5f
        this.scale = initialScale
        val pathIndex = village.getPathIndex()
        val pathIds = listOf(24, 5, 1, 21, 22)
        this.pathSet = pathIndex.select(pathIds)
        this.isGrounded = false
        val walkAnimSuffix = if (this.variant != "run_through") "sport2" else null
        this.setWalkAnimSuffix(walkAnimSuffix)
    }

    private fun moveAlongRoad(destX: Float) {
        val targetPos = Vec2(destX, 0.0f)
        // toRight is 1 when the destination lies past half the landscape width: with width 1000,
        // destX 1000 gives 1 and destX 0 gives 0.
        val toRight = if (destX > this.landscapeView.getLandscape().info.getWidth() * 0.5f) 1 else 0
        // Each pass puts world Z on the closest path point and screen X at the target converted
        // into the container's local coordinates.
        for (i in 0 until 5) {
            val currentPos = Vec2(this.body.getWorldX(), this.body.getWorldZ())
            val nodePos = this.pathSet.findClosestPoint(currentPos)
            this.body.setWorldZ(nodePos.getValues()[1])
            val posInParent = this.container.globalToLocal(targetPos)
            this.body.setScreenX(posInParent.getValues()[0])
        }

        // The body is shifted 45 units toward the destination, direction is set to 1 or 2, and the
        // route command ends 50 units back from the end node.
        if (toRight != 0) {
            val actorBody = this.body
            actorBody.setWorldX(actorBody.getWorldX() + 45.0f)
            this.direction = 1
            val node = this.pathSet.getFirstNode()
            val offset = Vec2(-50.0f, 0.0f)
            this.addCmd(RouteSkiAction(node, offset))
        } else {
            val actorBody = this.body
            actorBody.setWorldX(actorBody.getWorldX() + -45.0f)
            this.direction = 2
            val node = this.pathSet.getLastNode()
            val offset = Vec2(50.0f, 0.0f)
            this.addCmd(RouteSkiAction(node, offset))
        }

        // Velocity is refreshed here because direction has just changed.
        this.updateSpeed()
    }

    private fun updateSpeed() {
        // With getSign(direction) = 1 and track 0, x velocity is 1 × 0.8 × 0.5 × 12 = 4.8; Z
        // velocity is always set to 0.
        val speedFactor = DirectionUtils.getSign(this.direction) * 0.8f * 0.5f
        this.velocity.getValues()[2] = 0.0f
        val speed: Float
        when (this.currentTrackIndex) {
            2 -> speed = 5.0f
            1 -> speed = 8.0f
            0 -> speed = 12.0f
            else -> speed = 0.0f
        }

        val velocity = this.velocity
        val horizontalSpeed = speedFactor * speed
        velocity.getValues()[0] = horizontalSpeed
    }

    private fun startAnimation() {
        if (this.variant == "run_through") {
            this.currentTrackIndex = 0
            // With "run_through" the count is 0 or 1, and both play "ski/push2" once, since
            // playAnimationSequence always plays at least one final entry.
            this.playAnimationSequence(0, seededRandom.nextInt(2))
        } else {
            currentTrackIndex = seededRandom.nextInt(this.animationNames.size)
            this.playAnimationSequence(this.currentTrackIndex, seededRandom.nextIntInRange(2, 5))
        }
    }

    private fun playAnimationSequence(trackIndex: Int, count: Int) {
        val animationName = animationNames[trackIndex]
        currentTrackIndex = trackIndex
        // A count of 3 plays the animation twice in the loop plus once below, 3 times in all; only
        // the first play passes false as the last argument.
        val repeats = count - 1
        for (i in 0 until repeats) {
            playAnimationDefault(0, animationName, false, i > 0)
        }

        val entry = playAnimationDefault(0, animationName, false, true)
        if (entry != null) {
            // Restarting from the final entry's completion makes the sequences continue until
            // isRunning is false.
            entry.runOnComplete {
                if (this@SkiGrandpaActor.isRunning) {
                    this@SkiGrandpaActor.startAnimation()
                }

                Unit
            }
        }
    }

    /**
     * The skier's moves keep the ski animation that plays: his own sequences choose it, and
     * getMoveSpeed gives the speed it carries him at. A switch of skeleton empties track 0: the
     * sequences start again.
     */
    override fun walkAnimFor(angle: Float, z: Boolean): String {
        if (spineObject.getState().getCurrent(0) == null) startAnimation()
        return getTrackNames()[0]
    }

    fun setVariant(value: String?) {
        this.variant = value
    }

    protected override fun getMoveSpeed(name: String, progress: Float): Float {
        // Throws if track 0 is empty, so this must only be asked while an animation is set.
        val track = checkNotNull(this.spineObject.getState().getCurrent(0))
        val trackTime = track.getTrackTime()
        // Frame ranges are counted at 30 frames per second.
        return if (name == this.animationNames[0]) {
            // He moves only inside two frame windows of "ski/push2": frames 4–13 and 48–60,
            // in seconds 0.133–0.433 and 1.6–2.0. Outside them the speed is 0.
            if (trackTime in (4 / 30f)..(13 / 30f) || trackTime in (48 / 30f)..(60 / 30f)) {
                12.0f * this.frameTimeScale
            } else {
                0.0f
            }
        } else if (name == this.animationNames[1]) {
            // For "ski/walk2" he moves at 8 × frameTimeScale within frames 4–14 and 33–44, and
            // stands still otherwise.
            if (trackTime in (4 / 30f)..(14 / 30f) || trackTime in (33 / 30f)..(44 / 30f)) {
                8.0f * this.frameTimeScale
            } else {
                0.0f
            }
        } else if (name == this.animationNames[2]) {
            if (trackTime in (10 / 30f)..(21 / 30f) || trackTime in (32 / 30f)..(46 / 30f)) {
                val base: Float
                val factor: Float
                // While "beware_road" is active, the speed is halved: 5 × 0.5 × frameTimeScale
                // against 5 × frameTimeScale.
                if (this.bewareRoadActive) {
                    base = this.frameTimeScale * 5.0f
                    factor = 0.5f
                } else {
                    base = this.frameTimeScale
                    factor = 5.0f
                }

                base * factor
            } else {
                0.0f
            }
        } else {
            super.getMoveSpeed(name, trackTime)
        }
    }

    protected override fun onStart() {
        super.onStart()
        this.startAnimation()
        this.updateSpeed()
    }

    override fun getDefaultScale(): Float {
        // An empty track 0 gives 0 instead of the default scale.
        val track = this.spineObject.getState().getCurrent(0) ?: return 0.0f
        val animationName = track.getAnimationName()
        val trackTime = track.getTrackTime()
        val result: Float
        if (animationName == this.animationNames[2]) {
            val nodePos = this.pathSet.findClosestPoint(this.worldPos)
            if (this.bewareRoadActive) {
                // While "beware_road" is active, a depth 30 above the closest path point gives (30
                // − 20) × −0.1 = −1.
                result = (this.worldPos.getValues()[1] - nodePos.getValues()[1] - 20.0f) * -0.1f
            } else {
                val offset = (this.worldPos.getValues()[1] - nodePos.getValues()[1]) * 0.1f
                // With depth 10, frameTimeScale 1 and track time 0.5 s (frame 15), the result is
                // −1 − 1 = −2.
                val swing = if (trackTime in (10 / 30f)..(21 / 30f)) {
                    -1.0f * this.frameTimeScale
                } else {
                    // Outside both swing windows the result is just −offset, with no swing term
                    // added. The second window ends at frame 43 here, but at frame 46 in
                    // getMoveSpeed.
                    if (trackTime !in (32 / 30f)..(43 / 30f)) {
                        return -offset
                    }

                    1.0f * this.frameTimeScale
                }
                result = swing - offset
            }
        } else {
            result = super.getDefaultScale()
        }

        return result
    }

    protected override fun doFinish() {
        super.doFinish()
        // This undoes the two subscriptions made in doStart.
        this.scriptQueue.unsubscribe(this)
    }

    override fun onQueueEmpty() {
        // The path set is re-selected from the village's current path ids before each return trip.
        val pathIndex = this.village.getPathIndex()
        val pathIds = this.village.getPathIds()
        this.pathSet = pathIndex.select(pathIds)
        // A body right of world X 0 heads for the right edge, otherwise for the left edge;
        // ResetAction is queued after that route.
        if (this.body.getWorldX() > 0.0f) {
            this.moveAlongRoad(this.landscapeView.getLandscape().info.getWidth())
        } else {
            this.moveAlongRoad(0.0f)
        }
        this.addCmd(ResetAction())
    }

    protected override fun doStart() {
        this.startScript()
        // "run_through" always heads for the left edge and queues a reset after it; otherwise the
        // side is chosen at random and no reset is queued here.
        if (this.variant == "run_through") {
            this.moveAlongRoad(0.0f)
            this.addCmd(ResetAction())
        } else {
            when (seededRandom.nextInt(2)) {
                0 -> this.moveAlongRoad(0.0f)
                1 -> this.moveAlongRoad(this.landscapeView.getLandscape().info.getWidth())
            }
        }
        this.scriptQueue.subscribe("beware_road", this)
        this.scriptQueue.subscribe("disappear", this)
    }

    override fun onEvent(message: Any) {
        // Any message that is not an EventMessage throws here.
        this.handleEvent(message as EventBus.EventMessage)
    }

    override fun getTimeScale(track: Int, name: String): Float {
        // Only the three ski animations are slowed or sped up by frameTimeScale; others keep the
        // base time scale.
        return if (name in this.animationNames) this.frameTimeScale else super.getTimeScale(
            track,
            name
        )
    }

    fun handleEvent(event: EventBus.EventMessage) {
        if (isVerbose) {
            log("===" + this.body.getName() + ".onEvent(" + event.type + ")")
        }

        val type = event.type
        when (type) {
            "beware_road" -> {
                // The flag stays set until a "disappear" event whose subject body is named
                // "tractor".
                this.bewareRoadActive = true
                val entry = this.tracks[0]
                if (entry != null) {
                    // Track 0's current entry loses its listener before four plays of "ski/walk"
                    // start; the last of those plays restarts the random sequences.
                    entry.removeListener()
                }

                this.playAnimationSequence(2, 4)
            }

            "disappear" -> {
                // Throws when the event carries no subject.
                val subject = checkNotNull(event.getSubject())
                if (subject.body.getName() == "tractor") {
                    this.bewareRoadActive = false
                }
            }
        }
    }

    companion object {

    }

    class MoveSkiAction(i: Int, type: MoveAction.MoveMode) : MoveAction(i, type) {

        override fun describe(): String {
            return "moveSki(dst=" + this.getDestination() + ", " + this.getType() + ")"
        }

        protected override fun prepare(dir: Int): Boolean {
            getOwner().body.setVisible(true)
            // The owner's offset is set to his current world X and Z, and he is made visible
            // before the move begins.
            getOwner().setOffset(Vec2(getOwner().body.getWorldX(), getOwner().body.getWorldZ()))
            return true
        }
    }

    class RouteSkiAction(i: Int, offset: Vec2) : PauseAction(i, offset, true) {
        private val label: String

        init {
            // The label is built once from the constructor arguments and returned unchanged by
            // describe.
            this.label = "routeToNodeSki($i, $offset)"
        }

        override fun describe(): String {
            return this.label
        }

        protected override fun createMoveAction(i: Int, type: MoveAction.MoveMode): MoveAction {
            // Supplying MoveSkiAction makes each move of this route run the ski prepare step.
            return MoveSkiAction(i, type)
        }
    }
}
