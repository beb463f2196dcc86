/*
 * Drives the grandpa artist scene in one of two variants: 0 paints the summer tree, 1 uses the
 * monalisa animations. For variant 1, onStart subscribes to "interaction_response" and posts an
 * "interaction_request". Then it either moves straight to a node offset or queues home-out
 * behaviours and pauses. When the command queue runs dry, onQueueEmpty queues the painting steps
 * (variant 0 only) and then the walk home. Each step is an ArtistAction that plays one animation
 * on track 0. The overrides for mix duration, time scale, move speed and walk animation decide how
 * those animations blend and move. onInteractionEvent records the partner's reply, and doFinish
 * unsubscribes from the bus.
 */
package app.grandpa

import action.MoveAction
import action.MoveAction.MoveMode as MoveActionMode
import action.PauseAction
import action.ResetAction
import action.SceneAction
import action.StopAction
import stage.Actor
import anim.TrackPair
import app.character.TurnableCharacter.HomeInState
import events.EventBus.EventListener
import events.EventBus.EventMessage
import frames.FrameNames
import geom.Vec2
import rs.core.p
import scripts.PartnerScriptHandle
import app.interaction.ActionState
import util.DirectionUtils
import debug.LogFlags

class ArtistActor(
    actor: Actor,
    private var variant: Int,
    depth: Int = 0,
) : OutdoorHomeScene("grandpa_artist", actor, depth), EventListener {
    /**
     * Used for every non-walk animation whose name starts with "artist"; with speedScale 2 the
     * value is 0.5.
     */
    private var timeScale = 1.0f / speedScale
    private var interactionResult = 0

    /**
     * Set when the last ArtistAction started was "artist/monalisa/start"; the next ArtistAction
     * flips direction and clears it.
     */
    private var startPending = false

    companion object {
        /**
         * onQueueEmpty reads indices 0 to 5 of both summer tree arrays, so each must hold at least
         * six names.
         */
        private val summerTreePaintFrames = FrameNames.sequence("artist/summer_tree/paint_", 6, 1)
        private val summerTreeIdleFrames = FrameNames.sequence("artist/summer_tree/idle_", 6, 1)
        private val monalisaPaintFrames = FrameNames.sequence("artist/monalisa/paint_", 6, 1)
        private val monalisaIdleFrames = FrameNames.sequence("artist/monalisa/idle_", 7, 1)

        @JvmName("getMonalisaIdleFrames")
        fun getMonalisaIdleFrames(): Array<String> = monalisaIdleFrames

        @JvmName("getMonalisaPaintFrames")
        fun getMonalisaPaintFrames(): Array<String> = monalisaPaintFrames
    }

    /**
     * Exact string match only; "artist/monalisa/walk2" is not in the list, so getMoveSpeed and
     * getTimeScale test it separately.
     */
    private fun isWalkAnimation(anim: String): Boolean {
        return anim == "artist/walk" ||
            anim == "artist/summer_tree/walk2" ||
            anim == "artist/diagonal_walk_45" ||
            anim == "artist/monalisa/diagonal_walk_from_45" ||
            anim == "artist/diagonal_walk_from_45"
    }

    /** The velocity in the ground plane (x, z). */
    private val vec2: Vec2
        get() = Vec2(velocity.getData()[0], velocity.getData()[2])

    /** The gait grandpa walks with, "walk" or "run". */
    private val gait: String
        get() = getBaseAnim()

    /** Finishes the running command once the track has played. */
    private fun advance(trackIndex: Int, dt: Float) = updateTrack(trackIndex, dt)

    /**
     * durationType is ignored; only the variant picks the first animation of the pair.
     */
    override fun getHomeInAnimation(durationType: Int): TrackPair {
        return if (variant == 1) {
            TrackPair("artist/monalisa/home_in", "artist/home_in")
        } else {
            TrackPair("artist/summer_tree/home_in", "artist/home_in")
        }
    }

    override fun getHomeOutAnimation(hasIntro: Boolean): TrackPair {
        // Throws IllegalArgumentException when called with false.
        require(hasIntro)
        return TrackPair("artist/home_out", "artist/home_out")
    }

    override fun doFinish() {
        super.doFinish()
        // Removing the listener here stops later "interaction_response" messages from reaching a
        // finished actor.
        eventBus.unsubscribe(this)
    }

    override fun getMoveSpeed(curAnim: String, progress: Float): Float {
        // Walk animations move at the current speed, scaled by walkSpeed; monalisa walk2 is not
        // in isWalkAnimation but is included here.
        return if (isWalkAnimation(curAnim) || curAnim == "artist/monalisa/walk2") {
            // Ground speed from the x and z velocity: velocity (3, y, 4) gives 5, times walkSpeed.
            vec2.length() * walkSpeed
        } else {
            super.getMoveSpeed(curAnim, progress)
        }
    }

    /**
     * Each listed pair is a hard cut with zero blend; all other pairs fall back to the parent's
     * duration.
     */
    override fun getMixDuration(prevAnim: String, nextAnim: String): Float {
        if (prevAnim == "" && nextAnim == "artist/start") {
            return 0.0f
        }
        if (nextAnim == "artist/home_out") {
            return 0.0f
        }
        if (nextAnim == "artist/summer_tree/home_in" || nextAnim == "artist/monalisa/home_in") {
            return 0.0f
        }
        if ((prevAnim == "artist/summer_tree/finish" && nextAnim == "artist/summer_tree/walk2") ||
            (prevAnim == "artist/monalisa/finish" && nextAnim == "artist/monalisa/diagonal_walk_from_45") ||
            (prevAnim == "artist/summer_tree/finish" && nextAnim == "artist/diagonal_walk_from_45")
        ) {
            return 0.0f
        }
        if (prevAnim == "artist/monalisa/start") {
            return 0.0f
        }
        if (prevAnim == "artist/monalisa/finish" || nextAnim == "artist/monalisa/finish") {
            return 0.0f
        }
        return super.getMixDuration(prevAnim, nextAnim)
    }

    override fun pickOpenState(): Int = 0

    /**
     * Any partner script created by onInteractionEvent is stopped and dropped before new commands
     * are queued.
     */
    override fun onQueueEmpty() {
        scriptHandle?.stop()
        scriptHandle = null
        if (variant == 0) {
            addCmd(ArtistAction("artist/start"))
            for (i in 0 until 6) {
                // Each of the six steps has a one-in-three chance of an idle animation before its
                // paint animation, so the sequence runs from 6 to 12 steps.
                if (seededRandom.nextInt(3) == 0) {
                    addCmd(ArtistAction(summerTreeIdleFrames[i]))
                }
                addCmd(ArtistAction(summerTreePaintFrames[i]))
            }
            addCmd(ArtistAction("artist/summer_tree/finish"))
        }
        // Both variants end with these four commands; variant 1 queues nothing before them.
        addCmd(MoveAction(2, MoveActionMode.MOVE))
        addCmd(StopAction())
        addCmd(HomeInState())
        addCmd(ResetAction())
    }

    /**
     * Below speed 20, facing forward gives "artist/walk" when direction is 1 and the variant's
     * walk2 otherwise. At 20 or more it gives "artist/diagonal_walk_45". Example: speed 25, not
     * facing forward, variant 1 gives "artist/monalisa/diagonal_walk_from_45".
     */
    override fun walkAnimFor(speed: Float, faceForward: Boolean): String {
        return if (gait == "walk") {
            if (faceForward) {
                if (speed < 20.0f) {
                    if (direction == 1) "artist/walk" else if (variant == 1) "artist/monalisa/walk2" else "artist/summer_tree/walk2"
                } else {
                    "artist/diagonal_walk_45"
                }
            } else if (speed < 20.0f) {
                "artist/walk"
            } else {
                if (variant == 1) "artist/monalisa/diagonal_walk_from_45" else "artist/diagonal_walk_from_45"
            }
        } else {
            super.walkAnimFor(speed, faceForward)
        }
    }

    inner class ArtistAction(private val actionId: String) : SceneAction() {
        private val label: String = "action($actionId)"

        override fun getName(): String = label

        override fun update(dt: Float) {
            // Advances track 0, which start() filled with this action's animation.
            advance(0, dt)
        }

        override fun start() {
            val velocity = velocity
            // Zeroing all three velocity components halts any motion left over from a previous
            // move command.
            velocity.values()[0] = 0.0f
            velocity.values()[1] = 0.0f
            velocity.values()[2] = 0.0f
            // The action after the monalisa start animation faces the opposite way.
            if (startPending) {
                startPending = false
                direction = DirectionUtils.opposite(direction)
            }
            // Assigned after the check above, so the flip affects the following action, not this
            // one.
            startPending = actionId == "artist/monalisa/start"
            playAnimationDefault(0, actionId, false)
        }
    }

    override fun getTimeScale(trackIndex: Int, animation: String): Float {
        if (isWalkAnimation(animation) || animation == "artist/monalisa/walk2") {
            // Walk playback uses walkSpeed, the same factor getMoveSpeed applies to ground speed.
            return walkSpeed
        }
        return if (animation.startsWith("artist")) {
            timeScale
        } else {
            super.getTimeScale(trackIndex, animation)
        }
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        currentCmd
    }

    init {
        homeOutThreshold = 1.2f
        homeOutLeadTime = 0.1f
    }

    /**
     * The variant can drop from 1 to 0 here, so every later variant check in this method, and in
     * onQueueEmpty, sees the new value.
     */
    override fun onStart() {
        if (variant == 1) {
            eventBus.subscribe("interaction_response", this)
            eventBus.post(EventMessage("interaction_request", this, mask))
            // Falls back to the summer tree variant when mask bit 2 is absent and no partner
            // result has been recorded yet.
            if (!hasMask(2) && interactionResult == 0) {
                variant = 0
            }
        }
        val offset: Vec2
        val y = if (variant == 1) {
            offset = Vec2(0.0f, -20.0f)
            7
        } else {
            // Example: node 0 at (100, 0) and node 2 at (50, 0) give (50, 0) scaled by 0.4, that
            // is (20, 0).
            offset = pathSet.node(0).position()
                .sub(pathSet.node(2).position())
                .copy()
                .scale(0.4f)
            0
        }
        // With mask bit 1, the actor faces direction 1 and moves at once, returning before any
        // home-out or pause command is queued.
        if (hasMask(1)) {
            direction = 1
            moveToNodeOffsetVec(y, offset.copy())
            return
        }
        addHomeOutBehaviors(1)
        if (variant == 1) {
            addCmd(PauseAction(9))
        }
        addCmd(PauseAction(y, offset.copy(), true))
    }

    override fun onEvent(event: Any) {
        // A payload that is not an EventMessage throws ClassCastException.
        onInteractionEvent(event as EventMessage)
    }

    fun onInteractionEvent(event: EventMessage) {
        if (LogFlags.debug && isVerbose) {
            p("===" + kind.name + ".onEvent(" + event.name() + ")")
        }
        if (event.name() == "interaction_response") {
            val interactionScript = event.sender()
            // A message without a sender throws IllegalStateException here.
            checkNotNull(interactionScript)
            if (interactionScript.kind == village.partnerKind()) {
                interactionResult = event.result()
                // Only result 1 creates a partner script handle; onQueueEmpty later stops it.
                if (interactionResult == 1) {
                    scriptHandle = PartnerScriptHandle(this, interactionScript, ActionState.NONE)
                }
            }
        }
    }
}
