/*
 * Drives a Spine-animated character that faces one of two directions and turns between walk
 * angles. playAnimation on body track 0 also starts the hand tracks 1 and 2 and the random head
 * track 3, while updateHeadTracking drives track 4 to turn the head toward a target. A change of
 * facing goes through onAnimDone, which plays a rotation clip and flips direction;
 * onChangeDirection then mirrors held items and hand tracks. attachItemToHand sets handActive and
 * handState, and handTrackName uses those two fields to choose hand clip names. Scene steps (turn,
 * home in, home out, spawn, wave) are inner SceneAction classes queued as commands, and onUpdate
 * does the per-frame approach checks, paired-track timing and head tracking.
 */
package app.character

import action.MoveAction
import action.CompleteAction
import action.SceneAction
import action.StopAction
import util.DirectionUtils
import debug.LogFlags
import lighting.computeColorTransform
import app.anim.AnimNames
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin
import anim.TrackLists
import util.MathUtils
import geom.Vec2
import rs.core.p
import rs.core.severe
import rs.lib.mp.gl.actor.BaseActor
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import text.TextHelper
import stage.Actor

abstract class TurnableCharacter(id: String, actor: Actor, flags: Int) : ScriptBase(id, actor, flags) {
    /**
     * Track time of a home-in clip after which HomeInState lifts pseudoZ one above the layer
     * offset; only clips in the home-in list count.
     */
    protected var homeInThreshold = 1f
    /**
     * Track time after which HomeOutState resets worldZ and sets pseudoZ back to NaN.
     */
    protected var homeOutThreshold = 1f
    /**
     * HomeOutState finishes this long before the clip's duration runs out, without waiting for
     * isComplete.
     */
    protected var homeOutLeadTime = 0.1f
    /**
     * Multiplies the walk time scale for the eight walk turn clips listed in getTimeScale.
     */
    private var speedScale2 = 1f

    // 0 = one item per hand, 2 = one item held in the center, 3 = item in the slot set by setItemSlot
    private var handState = 0
    /**
     * When set, onChangeDirection leaves items and hand tracks where they are.
     */
    private var swapLocked = false
    /**
     * Slot used by attachItemToHand in hold mode 3; removeItem also clears it from the skeleton
     * when it is set.
     */
    private var slotName: String? = null
    /**
     * Bone used in hold mode 3; if it is still null, checkNotNull in attachItemToHand throws.
     */
    private var boneName: String? = null
    /**
     * Time left before TARGET head mode falls back to RANDOM. updateHeadTracking subtracts each
     * frame's delta, and setHeadVariation resets it (Int.MAX_VALUE by default).
     */
    private var countdown = 0
    /**
     * Actor the head turns toward in TARGET mode; onFinish clears it, and so does any
     * setHeadVariation call that passes no target.
     */
    protected var targetActor: BaseActor? = null
        private set
    /**
     * Index 0 is the left hand (object_l) and index 1 the right hand (object_r); an inactive hand
     * gets no hand track.
     */
    private var handActive: Array<Boolean> = arrayOf(false, false)
    /**
     * Read in playAnimation when the body clip changes and in onUpdate every frame.
     */
    private var headMode = HeadMode.RANDOM
    /**
     * Mix duration that getMixDuration gives to head clips.
     */
    private var defaultBlend = 0.3f
    /**
     * runTransitionAnimations checks the current track-0 clip against this list.
     */
    val walkTurnAnims: List<String> = listOf(
        "walk/0_to_45", "walk/0_to_from_45", "walk/0_to_90", "walk/0_to_from_90",
        "walk/45_to_0", "walk/45_to_90", "walk/90_to_0", "walk/90_to_45", "walk/from_45_to_0",
        "walk/from_45_to_from_90", "walk/from_90_to_0", "walk/from_90_to_from_45"
    )

    /**
     * Kotlin runs initializers in declaration order, so walkAnimation runs here before
     * nearbyActors, approaches, trackPairs and isGrounded below have been assigned.
     */
    init {
        walkAnimation()
    }

    /**
     * Actors that separateNearbyActors pushes apart from this one.
     */
    protected val nearbyActors = ArrayList<Actor>()

    /**
     * When the body clip changes, RANDOM starts playHeadAnim and RANDOM_FORWARD starts
     * playHandSequence, while NONE and TARGET start nothing. Only TARGET has per-frame work,
     * through updateHeadTracking.
     */
    enum class HeadMode {
        NONE,
        RANDOM,
        RANDOM_FORWARD,
        TARGET
    }

    /**
     * HomeInState adds the first name of the pair to the home-in clips it checks against
     * homeInThreshold.
     */
    abstract fun getHomeInAnimation(entry: Int = 0): Pair<String, String>

    /**
     * HomeOutState plays the first name on body track 0 and passes the second to owner.animator;
     * keepTrack is true for variant 1.
     */
    abstract fun getHomeOutAnimation(keepTrack: Boolean): Pair<String, String>

    /**
     * HomeInState calls this once the character faces direction 1, either at once or after the
     * flip.
     */
    abstract fun onHomeIn(suppressScale: Boolean = false)

    /**
     * The require in init throws IllegalArgumentException for any angle other than 1 or 2; the
     * turn itself is played through onAnimDone.
     */
    inner class TurnState(private val angle: Int) : SceneAction() {
        override fun getName() = "turn(${DirectionUtils.toName(angle)})"

        init {
            require(angle in listOf(1, 2))
        }

        override fun start() {
            actor.isVisible = true
            // The character already faces that way, so there is nothing to play and the action
            // ends at once.
            if (angle == direction) {
                finish()
                return
            }
            walkAnimation()
            // finish is posted to the village scheduler instead of being called inside the
            // animation callback.
            onAnimDone(true, "walk/0") { village.getScheduler().post { finish() } }
        }
    }

    /**
     * Turns to direction 1 first when needed, then onHomeIn starts the clip; update hides the
     * actor once track 0 completes.
     */
    open inner class HomeInState : SceneAction() {
        override fun getName() = "homeIn"

        override fun start() {
            if (direction != 1) {
                walkAnimation()
                onAnimDone(true, "walk/0") {
                    onHomeIn()
                }
            } else {
                onHomeIn()
            }
        }

        override fun update(deltaTimeMs: Float) {
            // With no body clip there is nothing to wait for, so the state completes.
            val track = tracks[0]
            if (track == null) {
                setCurrentState(CompleteAction())
                return
            }
            val animName = track.animationName
            val homeInNames = TrackLists.homeInAnims() + getHomeInAnimation().first
            // Only a home-in clip's trackTime counts; any other clip gives 0, which never passes a
            // threshold of 0 or more. With homeInThreshold 1 and trackTime 1.2, the actor is drawn
            // at pseudoOffset + 1.
            if ((if (animName in homeInNames) track.trackTime else 0.0f) > homeInThreshold) {
                actor.pseudoZ = ZLayers.pseudoOffset() + 1f
            }
            // At the end the state switches to CompleteAction, pseudoZ goes back to NaN and the
            // actor is hidden.
            if (track.isComplete) {
                setCurrentState(CompleteAction())
                actor.pseudoZ = Float.NaN
                actor.isVisible = false
            }
        }
    }

    /**
     * Places the character at the start of path 2, facing direction 2. Variant 1 picks the
     * keepTrack clip and ends facing direction 1.
     */
    inner class HomeOutState(private val variant: Int = 2) : SceneAction() {
        override fun getName() = "homeOut"

        override fun start() {
            direction = 2
            val start = pathSet.getPath(2).getStart()
            actor.setWorldX(start.getData()[0])
            actor.setWorldZ(ZLayers.worldZ())
            actor.pseudoZ = ZLayers.pseudoOffset() + 1f
            actor.isVisible = true
            val anim = getHomeOutAnimation(variant == 1)
            playAnimation(0, anim.first, false, false)
            // The second name of the pair plays on owner.animator, then idle is played with the
            // loop flag set.
            owner.animator.play(anim.second, speedScale)
            owner.animator.play("idle", speedScale, true)
        }

        override fun update(deltaTimeMs: Float) {
            val track = tracks[0]
            if (track == null) {
                finish()
                return
            }

            // After homeOutThreshold the actor leaves the raised pseudoZ layer that start set.
            if (track.trackTime > homeOutThreshold) {
                actor.setWorldZ(ZLayers.worldZ())
                actor.pseudoZ = Float.NaN
            }
            val animDuration = track.trackDuration
            // Finishes at completion or homeOutLeadTime before the end. With duration 2.0 and lead
            // 0.1, it finishes once trackTime passes 1.9.
            if (track.isComplete || track.trackTime > animDuration - homeOutLeadTime) {
                actor.setWorldZ(ZLayers.worldZ())
                if (variant == 1) {
                    // Direction is set directly here, without onChangeDirection, so held items are
                    // not mirrored.
                    direction = 1
                }
                finish()
            }
        }
    }

    /**
     * Runs startScript and ends at once; addHomeOutBehaviors queues it between StopAction and
     * HomeOutState.
     */
    inner class SpawnState : SceneAction() {
        override fun getName() = "spawn"

        override fun start() {
            startScript()
            finish()
        }
    }

    /**
     * Gets the body angle in degrees from the clip name's suffix. Fixed clips give ±45 or ±90,
     * where from_ means negative. Transition clips interpolate with the fraction trackTimeMs /
     * trackDurationMs, and toInt truncates toward zero: 0_to_45 at 250 of 1000 ms gives 0.25 × 45
     * = 11.25, so 11. Flip clips peak halfway: 45_to_flip_45 at fraction 0.25 gives 90 − 0.25 × 2
     * × 45 = 67. Unknown names give 0.
     */
    override fun getAnimAngle(anim: String, trackTimeMs: Float, trackDurationMs: Float): Int {
        if (anim.endsWith("/45") || anim.endsWith("/diagonal_walk_45")) return 45
        if (anim.endsWith("/90")) return 90
        if (anim.endsWith("/from_45") || anim.endsWith("/diagonal_walk_from_45")) return -45
        if (anim.endsWith("/from_90")) return -90
        if (anim.endsWith("/0_to_45")) return (trackTimeMs / trackDurationMs * 45).toInt()
        if (anim.endsWith("/0_to_from_45")) return -(trackTimeMs / trackDurationMs * 45).toInt()
        if (anim.endsWith("/45_to_0")) return ((1 - (trackTimeMs / trackDurationMs)) * 45).toInt()
        if (anim.endsWith("/from_45_to_0")) return -((1 - (trackTimeMs / trackDurationMs)) * 45).toInt()
        if (anim.endsWith("/0_to_90")) return (trackTimeMs / trackDurationMs * 90.0f).toInt()
        if (anim.endsWith("/0_to_from_90")) return -(trackTimeMs / trackDurationMs * 90.0f).toInt()
        if (anim.endsWith("/90_to_0")) return ((1 - (trackTimeMs / trackDurationMs)) * 90.0f).toInt()
        if (anim.endsWith("/from_90_to_0")) return -((1 - (trackTimeMs / trackDurationMs)) * 90.0f).toInt()
        if (anim.endsWith("/45_to_90")) return 45 + (trackTimeMs / trackDurationMs * 45).toInt()
        if (anim.endsWith("/from_45_to_from_90")) return -45 - (trackTimeMs / trackDurationMs * 45).toInt()
        if (anim.endsWith("/90_to_45")) return 90 - (trackTimeMs / trackDurationMs * 45).toInt()
        if (anim.endsWith("/from_90_to_from_45")) return (trackTimeMs / trackDurationMs * 45).toInt() - 90
        if (anim.endsWith("/45_to_flip_45")) return ((90 - abs((trackTimeMs / trackDurationMs) - 0.5f) * 2 * 45.0f)).toInt()
        if (anim.endsWith("/from_45_to_flip_from_45")) return -((90 - abs((trackTimeMs / trackDurationMs) - 0.5f) * 2 * 45.0f)).toInt()
        if (anim.endsWith("/90_to_flip_45")) return 90 - (trackTimeMs / trackDurationMs * 45).toInt()
        if (anim.endsWith("/from_90_to_flip_from_45")) return (trackTimeMs / trackDurationMs * 45).toInt() - 90
        return 0
    }

    /**
     * Chooses the clips that bridge two walk directions on the base animation; each array plays in
     * order. Going from 90 to from_90 passes through 0, as 90_to_0 then 0_to_from_90. Pairs with
     * no rule go to super, except from from_45, where they give null.
     */
    override fun getWalkTransitionAnims(cur: String, next: String): Array<String>? {
        if (getWalkRunAnims().contains(cur)) {
            return when {
                next == "${getBaseAnim()}/45" -> arrayOf("${getBaseAnim()}/0_to_45")
                next == "${getBaseAnim()}/from_45" -> arrayOf("${getBaseAnim()}/0_to_from_45")
                next == "${getBaseAnim()}/90" -> arrayOf("${getBaseAnim()}/0_to_90")
                next == "${getBaseAnim()}/from_90" -> arrayOf("${getBaseAnim()}/0_to_from_90")
                else -> super.getWalkTransitionAnims(cur, next)
            }
        }
        if (cur == "${getBaseAnim()}/45") {
            return when {
                getWalkRunAnims().contains(next) -> arrayOf("${getBaseAnim()}/45_to_0")
                next == "${getBaseAnim()}/90" -> arrayOf("${getBaseAnim()}/45_to_90")
                next == "${getBaseAnim()}/from_45" -> arrayOf("${getBaseAnim()}/0_to_from_45")
                next == "${getBaseAnim()}/from_90" -> arrayOf("${getBaseAnim()}/0_to_from_90")
                else -> super.getWalkTransitionAnims(cur, next)
            }
        }
        if (cur == "${getBaseAnim()}/from_45") {
            return when {
                getWalkRunAnims().contains(next) -> arrayOf("${getBaseAnim()}/from_45_to_0")
                next == "${getBaseAnim()}/from_90" -> arrayOf("${getBaseAnim()}/from_45_to_from_90")
                next == "${getBaseAnim()}/45" -> arrayOf("${getBaseAnim()}/0_to_45")
                next == "${getBaseAnim()}/90" -> arrayOf("${getBaseAnim()}/0_to_90")
                else -> null
            }
        }
        if (cur == "${getBaseAnim()}/90") {
            return when {
                next == "${getBaseAnim()}/from_90" -> arrayOf("${getBaseAnim()}/90_to_0", "${getBaseAnim()}/0_to_from_90")
                next == "${getBaseAnim()}/from_45" -> arrayOf("${getBaseAnim()}/90_to_0", "${getBaseAnim()}/0_to_from_45")
                getWalkRunAnims().contains(next) -> arrayOf("${getBaseAnim()}/90_to_0")
                next == "${getBaseAnim()}/45" -> arrayOf("${getBaseAnim()}/90_to_45")
                else -> super.getWalkTransitionAnims(cur, next)
            }
        }
        // 0_to_from_90 is handled the same as from_90 itself.
        if (cur == "${getBaseAnim()}/0_to_from_90" || cur == "${getBaseAnim()}/from_90") {
            return when {
                getWalkRunAnims().contains(next) -> arrayOf("${getBaseAnim()}/from_90_to_0")
                next == "${getBaseAnim()}/from_45" -> arrayOf("${getBaseAnim()}/from_90_to_from_45")
                next == "${getBaseAnim()}/90" -> arrayOf("${getBaseAnim()}/from_90_to_0", "${getBaseAnim()}/0_to_90")
                else -> super.getWalkTransitionAnims(cur, next)
            }
        }
        // After a flip clip, a return to 0 uses the plain 45_to_0 or from_45_to_0 clip.
        if (cur == "${getBaseAnim()}/90_to_flip_45") {
            return if (next == "${getBaseAnim()}/0") arrayOf("${getBaseAnim()}/45_to_0") else super.getWalkTransitionAnims(cur, next)
        }
        if (cur == "${getBaseAnim()}/from_90_to_flip_from_45") {
            return if (next == "${getBaseAnim()}/0") arrayOf("${getBaseAnim()}/from_45_to_0") else super.getWalkTransitionAnims(cur, next)
        }
        return super.getWalkTransitionAnims(cur, next)
    }

    protected fun isHandActive(): Boolean = handActive[0] || handActive[1]

    /**
     * Must be called before attachItemToHand with hold mode 3.
     */
    protected fun setItemSlot(slotName: String, boneName: String) {
        this.slotName = slotName
        this.boneName = boneName
    }

    /**
     * Gives the hand track folder for a body clip. playAnimation compares the folders of the old
     * and new clip to decide whether the head restarts, and handTrackName uses this for clips it
     * has no own rule for. Walk clips map by suffix: walk/45 gives tracks/hand/45/.
     */
    private fun trackPrefixFor(anim: String): String? {
        return when {
            anim == TrackLists.homeInAnims()[0] -> "tracks/hand/home_in_scene/"
            anim == TrackLists.homeInAnims()[1] -> "tracks/hand/home_in_direct/"
            anim == "rotation/0" -> "tracks/hand/rotation/"
            anim == "rotation/45" -> "tracks/hand/rotation_45/"
            anim == "rotation/from_45" -> "tracks/hand/rotation_from_45/"
            anim.startsWith("walk/") -> "tracks/hand/${anim.substringAfter("walk/")}/"
            else -> null
        }
    }

    /**
     * A null result makes playHeadAnim and updateHeadTracking use tracks/head2/0/.
     */
    private fun headTrackPrefix(anim: String): String? {
        return when (anim) {
            TrackLists.homeInAnims()[0], TrackLists.homeInAnims()[1], "walk/0" -> "tracks/head2/0/"
            "walk/0_to_45", "walk/90_to_90", "walk/45" -> "tracks/head2/45/"
            "walk/45_to_90", "walk/90" -> "tracks/head2/90/"
            "walk/from_45" -> "tracks/head2/from_45/"
            "walk/from_90" -> "tracks/head2/from_90/"
            else -> null
        }
    }

    /**
     * Rotation and transition clips play without head tracks; playAnimation and onUpdate stop
     * tracks 3 and 4 for them.
     */
    protected open fun needsHeadTurn(baseAnim: String): Boolean =
        !baseAnim.startsWith("rotation/") && !isTransitionAnim(baseAnim)

    /**
     * True for base clips with _to_ in the name, such as walk/0_to_45 when the base is walk.
     */
    private fun isTransitionAnim(anim: String): Boolean =
        anim.startsWith("${getBaseAnim()}/") && anim.contains("_to_")

    /**
     * onChangeDirection plays these once instead of looping them when it swaps hand tracks.
     */
    private fun isHandFlipAnim(anim: String): Boolean =
        anim.contains("left_to_right") || anim.contains("right_to_left") ||
                anim.startsWith("tracks/hand/rotation/")

    /**
     * For body track 0, also keeps the other tracks in step: it plays footsteps on step events,
     * the hand tracks 1 and 2 for each active hand, and the head tracks 3 and 4.
     */
    override fun playAnimation(
        trackIndex: Int,
        name: String,
        loop: Boolean,
        useSlot: Boolean,
        channel: Boolean,
        mixDuration: Float,
        timeScale: Float,
        clearAfter: Boolean
    ): SpineTrackEntry? {
        // Read before super replaces it, so the head check below compares the old clip with the
        // new one.
        val currentAnim = getTrackNames()[trackIndex]
        val entry = super.playAnimation(
            trackIndex,
            name,
            loop,
            useSlot,
            channel,
            mixDuration,
            timeScale,
            clearAfter
        )
        if (trackIndex == 0) {
            if (entry != null && name.startsWith("${getBaseAnim()}/")) {
                entry.setListener { _, type, _, eventName ->
                    if (type == SpineAnimationState.EVENT && eventName == "step") {
                        // nextInt(7) + 1 picks one of seven footstep sounds, numbered 1 to 7.
                        positionSound(createSound("footsteps${seededRandom.nextInt(7) + 1}.ogg"))
                    }
                }
            }

            // Hand i plays on track i + 1.
            for (i in 0..1) {
                val h = i
                val trackName = handTrackName(name, i)
                if (entry != null && trackName != "") {
                    if (useSlot) {
                        // start the hand track once the body track reports its first event
                        val previous = entry.listener
                        entry.setListener { state, type, e, eventName ->
                            // the listener set before (footsteps, the other hand) is still told
                            previous?.invoke(state, type, e, eventName)
                            // Starts the hand clip when the body entry starts, so both begin
                            // together.
                            if (type == SpineAnimationState.START) {
                                super.playAnimation(
                                    h + 1,
                                    trackName,
                                    loop,
                                    false,
                                    channel,
                                    mixDuration,
                                    Float.NaN,
                                    false
                                )
                            }
                        }
                    } else {
                        // Without useSlot the hand clip starts at once.
                        super.playAnimation(
                            i + 1,
                            trackName,
                            loop,
                            false,
                            channel,
                            mixDuration,
                            Float.NaN,
                            false
                        )
                    }
                } else {
                    // The hand is inactive or has no clip for this body clip, so its track fades
                    // out over 0.2.
                    stopAnimation(i + 1, 0.2f)
                }
            }
            if (entry != null && needsHeadTurn(name)) {
                val currentPrefix = trackPrefixFor(currentAnim)
                val newPrefix = trackPrefixFor(name)
                // The head restarts when track 3 is empty, or when both clips have hand folders
                // and these differ. Moving between clips of one folder leaves the head running.
                if (getTrackNames()[3].isEmpty() || (currentPrefix != null && newPrefix != null && newPrefix != currentPrefix)) {
                    when (headMode) {
                        HeadMode.NONE -> {
                        }

                        HeadMode.TARGET -> {
                        }

                        HeadMode.RANDOM -> this.playHeadAnim(true)
                        HeadMode.RANDOM_FORWARD -> this.playHandSequence()
                    }
                }
            } else {
                // With no entry, or a clip that takes no head turn, both head tracks fade out over
                // 0.08.
                stopAnimation(3, 0.08f)
                stopAnimation(4, 0.08f)
            }
        }
        return entry
    }

    /**
     * Clears the three fixed item slots and the mode-3 slot when one is set, removes the named
     * attachment and marks both hands empty. handState is left unchanged, and the next body clip
     * stops the hand tracks because handTrackName then returns "".
     */
    fun removeItem(itemName: String) {
        slotName?.let { spineObject.removeSkeletonFromSlot(it) }
        spineObject.removeSkeletonFromSlot("object_l")
        spineObject.removeSkeletonFromSlot("object_r")
        spineObject.removeSkeletonFromSlot("center_obj")
        getAttachments().remove(itemName)
        handActive[1] = false
        handActive[0] = false
    }

    /**
     * Pushes this actor and each nearby actor with worldZ within 1 apart along x, toward
     * minDistance, with the push shared equally. With diff 30, overlap is 10; at deltaTimeMs 16
     * the damping is 1 − e^−8 ≈ 1, so each moves about 5 and they end about 40 apart. Actors at
     * the same x are not moved, because sign gives 0.
     */
    protected fun separateNearbyActors(deltaTimeMs: Float) {
        val minDistance = 40.0f
        for (other in nearbyActors) {
            if (abs(actor.getWorldZ() - other.getWorldZ()) > 1) continue
            val diff = other.getWorldX() - actor.getWorldX()
            val overlap = minDistance - abs(diff)
            if (overlap > 1e-6f) {
                val damping = 1.0f - exp(-deltaTimeMs * 0.5f)
                val displacement = overlap * damping * (0.5f * sign(diff))
                actor.setWorldX(actor.getWorldX() - displacement)
                other.setWorldX(other.getWorldX() + displacement)
            }
        }
    }

    /**
     * Adds turns only when super returns null: repeating 45 or from_45 plays the flip clip, and
     * going from 90 to 45 uses 90_to_flip_45.
     */
    override fun getTransitionAnims(cur: String, next: String): Array<String>? {
        var result = super.getTransitionAnims(cur, next)
        if (result == null) {
            when {
                getWalkRunAnims().contains(cur) -> {
                    when {
                        next == "${getBaseAnim()}/90" -> result =
                            arrayOf("${getBaseAnim()}/0_to_90")

                        next == "${getBaseAnim()}/from_90" -> result =
                            arrayOf("${getBaseAnim()}/0_to_from_90")
                    }
                }

                cur == "${getBaseAnim()}/45" -> when {
                    next == "${getBaseAnim()}/45" -> result =
                        arrayOf("${getBaseAnim()}/45_to_flip_45")
                }

                cur == "${getBaseAnim()}/from_45" -> when {
                    next == "${getBaseAnim()}/from_45" -> result =
                        arrayOf("${getBaseAnim()}/from_45_to_flip_from_45")
                }

                cur == "${getBaseAnim()}/90" -> when {
                    next == "${getBaseAnim()}/45" -> result =
                        arrayOf("${getBaseAnim()}/90_to_flip_45")

                    next == "${getBaseAnim()}/from_45" -> result =
                        arrayOf("${getBaseAnim()}/90_to_0")
                }

                cur == "${getBaseAnim()}/from_90" -> when {
                    next == "${getBaseAnim()}/45" -> result =
                        arrayOf("${getBaseAnim()}/from_90_to_0")

                    next == "${getBaseAnim()}/from_45" -> result =
                        arrayOf("${getBaseAnim()}/from_90_to_flip_from_45")
                }
            }
        }
        return result
    }

    protected fun setSwapLocked(value: Boolean) {
        swapLocked = value
    }

    /**
     * The first matching rule wins, so the order matters. A hand carry clip mixing in from, or out
     * to, an empty track is instant, and so are switching the carry between hands and any home-out
     * clip. Head clips use defaultBlend.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (isSuppressMix()) return 0.0f
        if ((cur.startsWith("tracks/hand/") || next.startsWith("tracks/hand/")) &&
            (cur.isEmpty() || next.isEmpty()) && (cur + next).contains("hand_carry")
        ) {
            return 0.0f
        }
        if ((cur.startsWith("rotation_walk/") && cur.contains("_to_")) ||
            (next.startsWith("rotation_walk/") && next.contains("_to_"))
        ) {
            return 0.1f
        }
        if (cur == "rotation/0" && !next.startsWith("rotation/")) {
            return 0.3f
        }
        if (next.startsWith("home_in/")) {
            return 0.3f
        }
        if ((cur.contains("/hand_carry_right") && next.contains("/hand_carry_left")) ||
            (cur.contains("/hand_carry_left") && next.contains("/hand_carry_right"))
        ) {
            return 0.0f
        }
        if (next.contains("/hand_carry") || next.contains("/hand_lowered")) {
            return 0.3f
        }
        if (next.contains("home_out/") || next == "home_out") {
            return 0.0f
        }
        if (next.endsWith("/head") || next.endsWith("/head_left") || next.endsWith("/head_right")) {
            return defaultBlend
        }
        if (next in TrackLists.headAnims()) {
            // The fourth entry of the head list mixes in at once.
            return if (next != TrackLists.headAnims()[3]) defaultBlend else 0.0f
        }
        return super.getMixDuration(cur, next)
    }

    /**
     * Builds the hand clip for body clip name2 and hand handIndex, or "" for none. handState 0
     * carries an item in each hand, 2 carries one item with hand 0 only, and any other state
     * lowers the hand. In state 0, rotation clips use the left_to_right or right_to_left variant.
     * State 2 with hand 1 gives "" for both postfixes, and so no clip.
     */
    private fun handTrackName(name2: String, handIndex: Int): String {
        if (handActive[handIndex] == false) return ""
        val postfix = when (handState) {
            0 -> if (handIndex == 0) "hand_carry_left" else "hand_carry_right"
            2 -> {
                if (handIndex == 0) {
                    "hand_carry"
                } else {
                    ""
                }
            }
            else -> if (handIndex == 0) "hand_lowered_left" else "hand_lowered_right"
        }
        val wavePostfix = if (handState == 0) {
            if (handIndex == 0) {
                "hand_carry_left_to_right"
            } else {
                "hand_carry_right_to_left"
            }
        } else {
            postfix
        }
        if (postfix.isEmpty() && wavePostfix.isEmpty()) {
            return ""
        }
        return when {
            name2 == "bench/bench_sit" -> "tracks/hand/0/" + postfix
            name2 == "home_in/default" -> "tracks/hand/home_in/" + postfix
            name2 == "home_out/default" -> "tracks/hand/home_out/" + postfix

            name2 == TrackLists.homeInAnims()[0] -> "tracks/hand/home_in_scene/" + postfix
            name2 == TrackLists.homeInAnims()[1] || name2 == TrackLists.homeInAnims()[2] -> "tracks/hand/home_in_direct/" + postfix
            name2 == TrackLists.idleAnims()[0] || name2 == TrackLists.idleAnims()[1] || name2 == TrackLists.idleAnims()[2] -> "tracks/hand/0/" + postfix

            // For an active hand, this home-out clip uses the right-hand carry clip whatever the
            // hand state.
            name2 == AnimNames.homeOutAnims()[1] -> "tracks/hand/home_out/hand_carry_right"

            name2 == "rotation/0" -> "tracks/hand/rotation/" + wavePostfix
            name2 == "rotation/45" -> "tracks/hand/rotation_45/" + wavePostfix
            name2 == "rotation/from_45" -> "tracks/hand/rotation_from_45/" + wavePostfix
            else -> {
                val prefix = trackPrefixFor(name2)
                if (prefix != null) prefix + postfix else ""
            }
        }
    }

    /**
     * Starts from four ones and four zeros, lets the environment adjust them for the actor's
     * distance, then applies the result to the skeleton.
     */
    fun resetColorTransform() {
        val colorTransform = floatArrayOf(
            1.0F,
            1.0F,
            1.0F,
            1.0F,
            0.0F,
            0.0F,
            0.0F,
            0.0F
        )
        village.getEnvironment().computeColorTransform(colorTransform, actor.getDistanceMeters())
        spineObject.setColorTransform(colorTransform)
        spineObject.applyColorTransform()
    }

    /**
     * Without a target, updateHeadTracking returns after its countdown step.
     */
    override fun onFinish() {
        super.onFinish()
        resetColorTransform()
        targetActor = null
    }

    /**
     * Every frame runs the surroundings checks and stops the head tracks under rotation and
     * transition clips; otherwise only TARGET mode does per-frame work.
     */
    override fun onUpdate(deltaTime: Long) {
        super.onUpdate(deltaTime)
        updateSurroundings()
        if (!needsHeadTurn(getTrackNames()[0])) {
            stopAnimation(3, 0.08f)
            stopAnimation(4, 0.08f)
            return
        }
        when (headMode) {
            HeadMode.TARGET -> updateHeadTracking(deltaTime.toInt())
            HeadMode.NONE -> {
            }
            HeadMode.RANDOM -> {
            }
            HeadMode.RANDOM_FORWARD -> {
            }
        }
    }

    /**
     * After the body changes facing, mirrors held items and, when swapAnimations is set, the hand
     * tracks. Nothing happens with a centred item (state 2), a custom slot (state 3) or while
     * swapLocked is set.
     */
    override fun onChangeDirection(swapAnimations: Boolean) {
        if (handState != 2 && handState != 3 && !swapLocked) {
            if (LogFlags.debug && (isDebugLogging() || actorView.isDebugTarget())) {
                p("===" + actor.getName() + ".onChangeDirection(swapAnimations=" + swapAnimations + ")")
            }
            for (entry in getAttachments().entries) {
                val item = entry.value
                val oldSlot = item.slot
                // An item in object_l moves to object_r and the other way round; items in any
                // other slot are skipped.
                if (item.slot == "object_l" && item.bone == "object_l") {
                    item.slot = "object_r"
                    item.bone = "object_r"
                } else {
                    if (item.slot != "object_r" || item.bone != "object_r") {
                        continue
                    }
                    item.slot = "object_l"
                    item.bone = "object_l"
                }
                if (LogFlags.debug && (isDebugLogging() || actorView.isDebugTarget())) {
                    p("===" + actor.getName() + ".attachItemToHand(slot=" + item.slot + " bone=" + item.bone + " angle=" + item.angle + ")")
                }
                val spineObject = item.spineObject ?: continue
                // A skeleton that has just moved into the old slot stays there.
                val slotTaken = getAttachments().values.any { it !== item && it.spineObject != null && it.slot == oldSlot }
                if (!slotTaken) this.spineObject.removeSkeletonFromSlot(oldSlot)
                this.spineObject.attachSkeletonToSlot(
                    item.slot,
                    item.bone,
                    item.x,
                    item.y,
                    item.angle,
                    item.startX,
                    item.startY,
                    item.offsetX,
                    item.offsetY,
                    item.scale,
                    item.enabled,
                    spineObject
                )
            }
            if (swapAnimations) {
                // Track 1 takes the mirrored name of track 2 and track 2 that of track 1, to match
                // the swap of handActive below.
                val handTracks = arrayOf(getTrackNames()[2], getTrackNames()[1])
                for (i in handTracks.indices) {
                    handTracks[i] = TextHelper.mirrorSide(handTracks[i])
                }
                setSwappingAnimations(true)
                for (i in 0 until 2) {
                    if (handActive[i]) {
                        stopAnimation(i + 1, 0.0f)
                    }
                }
                // Swaps the two hand flags.
                handActive[0] = handActive[1].also { handActive[1] = handActive[0] }
                for (i in 0 until 2) {
                    if (handActive[i]) {
                        val flip = isHandFlipAnim(handTracks[i])
                        // Flip clips play once; all other hand clips loop.
                        playAnimation(i + 1, handTracks[i], !flip, false, flip)
                    }
                }
                setSwappingAnimations(false)
            }
        }
    }

    /**
     * Plays a random head_left or head_right clip on track 3 from the folder of the current body
     * clip, after an empty animation queued with a random delay. On completion it calls itself
     * with reset false, which keeps a loop going for as long as the clip exists.
     */
    private fun playHeadAnim(reset: Boolean) {
        // Random head motion runs only when isHeadFree is set. Otherwise the call does nothing, and
        // no head loop is scheduled.
        if (!isHeadFree) return
        val idlePrefix = headTrackPrefix(getTrackNames()[0]) ?: "tracks/head2/0/"
        val headSide = listOf("head_left", "head_right").random()
        val animName = "$idlePrefix$headSide"
        if (spineObject.getState().hasAnimation(animName)) {
            val currentHead = getTrackNames()[3].substringAfterLast('/')
            spineObject.getState().addEmptyAnimation(3, 0.08f, getHeadDelay(currentHead))
            val headEntry = super.playAnimation(
                3,
                animName,
                false,
                !reset,
                false,
                getHeadDelay("head"),
                Float.NaN,
                false
            ) ?: return
            headEntry.runOnComplete { playHeadAnim(false) }
        } else {
            // A missing clip in the default folder is not logged.
            if (idlePrefix != "tracks/head2/0/" && !spineObject.getState()
                    .hasAnimation(animName)
            ) {
                severe("=== " + actor.getName() + ": Head animation not found: " + animName)
            }
            super.stopAnimation(3, 0.08f)
        }
        // Stops track 4, the one updateHeadTracking drives.
        super.stopAnimation(4, 0.08f)
    }

    /**
     * Queues head-list clips on track 3. It first walks the current clip back to the rest clip,
     * then queues a randomly chosen movement, and starts over on completion. Index 3 is entered
     * through index 2, and the way back from index 3 also goes through index 2.
     */
    private fun playHandSequence() {
        if (!isHeadFree) return

        val dynamicTrack = TrackLists.headAnims()
        val restTrack = dynamicTrack[1]
        // nextInt(3) gives 0, 1 or 2, which map to list entries 0, 2 and 3.
        val randomIndex = seededRandom.nextInt(3)

        val mainMovement = if (randomIndex == 0) {
            dynamicTrack[0]
        } else if (randomIndex == 1) {
            dynamicTrack[2]
        } else {
            dynamicTrack[3]
        }

        val activeTrack = getTrackNames()[3]

        when (activeTrack) {
            dynamicTrack[0] -> super.playAnimation(
                3,
                restTrack,
                false,
                true,
                false,
                getHeadDelay(activeTrack),
                Float.NaN,
                false
            )
            dynamicTrack[2] -> {
                super.playAnimation(3, activeTrack, false, true, true, getHeadDelay(activeTrack), Float.NaN, false)
                super.playAnimation(3, restTrack, false, true, false, 0.0f, Float.NaN, false)
            }
            dynamicTrack[3] -> {
                super.playAnimation(3, activeTrack, false, true, true, getHeadDelay(activeTrack), Float.NaN, false)
                super.playAnimation(3, dynamicTrack[2], false, true, true, 0.0f, Float.NaN, false)
                super.playAnimation(3, restTrack, false, true, false, 0.0f, Float.NaN, false)
            }
        }

        val trackEntry = when (mainMovement) {
            dynamicTrack[0] -> super.playAnimation(
                3,
                mainMovement,
                false,
                true,
                false,
                getHeadDelay(restTrack),
                Float.NaN,
                false
            )
            dynamicTrack[2] -> super.playAnimation(
                3,
                mainMovement,
                false,
                true,
                false,
                getHeadDelay(restTrack),
                Float.NaN,
                false
            )
            dynamicTrack[3] -> {
                super.playAnimation(3, dynamicTrack[2], false, true, false, getHeadDelay(restTrack), Float.NaN, false)
                super.playAnimation(3, mainMovement, false, true, false, 0.0f, Float.NaN, false)
            }
            else -> null
        }

        // checkNotNull throws IllegalStateException if the last queued call returned no entry.
        checkNotNull(trackEntry).runOnComplete { this.playHandSequence() }

        super.stopAnimation(4, 0.08f)
    }

    /**
     * Random delay between 1 and 2 for head clips, whatever the clip.
     */
    protected open fun getHeadDelay(headAnim: String): Float {
        val min = 1.0f
        val max = 2.0f
        return MathUtils.randomFloat(min, max)
    }

    /**
     * Turns the head toward targetActor on track 4. Once countdown runs out, the mode switches to
     * RANDOM, which also clears the target, so the rest of the call returns at once.
     */
    private fun updateHeadTracking(deltaTimeMs: Int) {
        countdown -= deltaTimeMs
        if (countdown <= 0) {
            setHeadVariation(HeadMode.RANDOM)
            playHeadAnim(true)
        }
        val target = targetActor ?: return
        val prefix = headTrackPrefix(getTrackNames()[0]) ?: "tracks/head2/0/"
        val dirAngle = getAnimAngle(getTrackNames()[0])
        // Straight walking (angle 0) is measured against 30 instead.
        val offsetAngle = if (abs(dirAngle) < 1e-6f) 30 else dirAngle
        val headPos = toImageSpace(worldPos.add(Vec2(0.0f, 50.0f)))
        // Direction from a point 50 above the actor to the target, in image space. The x part is
        // mirrored by the facing so that left and right match the clip sides.
        val targetDir = toImageSpace(Vec2(target.getWorldX(), target.getWorldZ())).sub(headPos).normalize()
        targetDir.getData()[0] = targetDir.getData()[0] * DirectionUtils.toSign(direction)
        // 57.29578 converts radians to degrees
        val blend = min(max((atan2(targetDir.getData()[1], targetDir.getData()[0]) * 57.29578f - offsetAngle) / 45.0f, -1f), 1f)
        val variation = arrayOf("head_left", "head_right")
        val nextAnim = prefix + variation[if (blend > 0.0f) 0 else 1]
        // The clip restarts only when the side changes; otherwise only its alpha is updated below.
        if (getTrackNames()[4] != nextAnim) {
            super.playAnimation(
                4,
                nextAnim,
                false,
                false,
                false,
                0.0f,
                Float.NaN,
                false
            )
        }
        tracks[4]?.alpha = abs(blend)
    }

    /**
     * Every call also replaces the target and the countdown; the defaults mean no target and a
     * countdown of Int.MAX_VALUE.
     */
    fun setHeadVariation(type: HeadMode, target: BaseActor? = null, duration: Int = Int.MAX_VALUE) {
        headMode = type
        targetActor = target
        countdown = duration
    }

    /**
     * Turns the body to the other direction, then runs lambda. It tries a rotation clip for the
     * current body clip with log as the turn flag, then with the opposite flag. If the view cannot
     * flip, or neither clip exists, direction flips at once without a clip and a severe message is
     * logged; in the no-clip case this happens only if the body clip does not end with 90.
     */
    override fun onAnimDone(
        log: Boolean,
        nextAnim: String,
        lambda: () -> Unit
    ) {
        if (!actorView.canFlip()) {
            severe("=== ${actor.getName()}: no way to flip from \"${getTrackNames()[0]}\" to \"$nextAnim\". Animation can look weird")
            direction = DirectionUtils.flip(direction)
            lambda()
            return
        }
        var name = rotationAnimFor(getTrackNames()[0], log)
        if (name != null && spineObject.getState().hasAnimation(name)) {
            playFlipAnim(name, nextAnim, log) { lambda() }
            return
        }
        name = rotationAnimFor(getTrackNames()[0], !log)
        if (name != null && spineObject.getState().hasAnimation(name)) {
            playFlipAnim(name, nextAnim, !log) { lambda() }
            return
        }
        if (!getTrackNames()[0].endsWith("90")) {
            severe("=== ${actor.getName()}: no way to flip from \"${getTrackNames()[0]}\" to \"$nextAnim\". Animation can look weird")
        }
        direction = DirectionUtils.flip(direction)
        lambda()
    }

    /**
     * Plays rotation clip name1 at speedScale × getTurnSpeed, flips direction at its end, then
     * plays the rotation for name2. If name2 has no rotation either way, transition clips run from
     * the 90 or from_90 clip to name2 instead; if it has one only the other way, name1 plays
     * again. onComplete runs when the last clip ends, or at once if a clip cannot be played.
     */
    private fun playFlipAnim(
        name1: String,
        name2: String,
        forward: Boolean,
        onComplete: () -> Unit
    ) {
        val entry = playAnimation(
            0,
            name1,
            false,
            false,
        )
        if (entry == null) {
            onComplete()
            return
        }
        entry.setTimeScale(speedScale * getTurnSpeed())
        entry.runOnComplete {
            direction = DirectionUtils.flip(direction)
            var rotation = rotationAnimFor(name2, forward)
            if (rotation == null) {
                if (rotationAnimFor(name2, !forward) == null) {
                    val nextAnim =
                        if (forward) {
                            "${getBaseAnim()}/90"
                        } else {
                            "${getBaseAnim()}/from_90"
                        }
                    val entry2 = runTransitionAnimations(nextAnim, name2, true)
                    if (entry2 == null) onComplete() else entry2.runOnComplete { onComplete() }
                    return@runOnComplete
                }
                rotation = name1
            }
            val entry3 = playAnimation(
                0,
                rotation,
                false,
                false,
                true
            )
            if (entry3 == null) {
                onComplete()
            } else {
                entry3.runOnComplete { onComplete() }
            }
        }
    }

    /**
     * Walk and run clips turn with rotation/0 only when turn90Right is true. base/45 needs true
     * and from_45 needs false, and each falls back to rotation/0 when its own clip is missing. Any
     * other clip gives null.
     */
    protected open fun rotationAnimFor(walkAnim: String, turn90Right: Boolean): String? {
        return when (walkAnim) {
            in getWalkRunAnims() -> if (turn90Right) "rotation/0" else null
            "${getBaseAnim()}/45" -> if (turn90Right) {
                if (spineObject.getState().hasAnimation("rotation/45")) {
                    "rotation/45"
                } else {
                    "rotation/0"
                }
            } else {
                null
            }

            else -> if (walkAnim != "${getBaseAnim()}/from_45" || turn90Right) {
                null
            } else {
                if (spineObject.getState().hasAnimation("rotation/from_45")) {
                    "rotation/from_45"
                } else {
                    "rotation/0"
                }
            }
        }
    }

    override fun runTransitionAnimations(
        cur: String,
        next: String,
        finished: Boolean,
        startTimeMs: Float,
        onFinish: (SpineTrackEntry?) -> Unit
    ): SpineTrackEntry? {
        // An empty track 0 gives null, which is not in walkTurnAnims, so the flag passed is true.
        val current = spineObject.getState().getCurrent(0)
        return super.runTransitionAnimationsInternal(
            cur,
            next,
            finished,
            !walkTurnAnims.contains(current?.animationName),
            startTimeMs,
            onFinish
        )
    }

    /**
     * The eight walk turn clips run at getWalkTimeScale × speedScale2; all other clips use the
     * base rule.
     */
    override fun getTimeScale(trackIndex: Int, name: String): Float {
        val walkAnims = listOf(
            "walk/0_to_45",
            "walk/45_to_0",
            "walk/45_to_90",
            "walk/90_to_45",
            "walk/0_to_from_45",
            "walk/from_45_to_0",
            "walk/from_45_to_from_90",
            "walk/from_90_to_from_45"
        )
        return if (walkAnims.contains(name)) getWalkTimeScale() * speedScale2 else super.getTimeScale(trackIndex, name)
    }

    /**
     * Queues, in this order, a stop, the spawn (startScript) and the home-out with the given
     * variant.
     */
    protected fun addHomeOutBehaviors(entry: Int = 2) {
        addCmd(StopAction())
        addCmd(SpawnState())
        addCmd(HomeOutState(entry))
    }

    /**
     * Hold mode picks slot and bone: mode 2 uses center_obj for hand 0 and "" for hand 1, mode 3
     * uses the names from setItemSlot, and other modes use object_l or object_r. Modes other than
     * 2 and 3 add 90 to the angle. The offset is rotated by that angle in place, so a Vec2 passed
     * in is changed: offset (10, 0) with angle 0 in mode 0 becomes about (0, 10).
     */
    fun attachItemToHand(
        handIndex: Int,
        holdMode: Int,
        itemName: String,
        itemActor: BaseActor?,
        x: Float,
        y: Float,
        offset: Vec2 = Vec2(0.0f),
        startOffset: Vec2 = Vec2(0.0f),
        scale: Float = 0.0f,
        angle: Float = 0.0f
    ) {
        val slot = checkNotNull(
            when (holdMode) {
                2 -> if (handIndex == 0) "center_obj" else ""
                3 -> slotName
                else -> if (handIndex == 0) "object_l" else "object_r"
            }
        )
        val bone = checkNotNull(
            when (holdMode) {
                2 -> if (handIndex == 0) "center_obj" else ""
                3 -> boneName
                else -> if (handIndex == 0) "object_l" else "object_r"
            }
        )
        val effectiveAngle = angle + if (holdMode != 2 && holdMode != 3) 90.0f else 0.0f
        // degrees to radians
        val radians = 0.017453292f * effectiveAngle
        val sinA = sin(radians)
        val cosA = cos(radians)
        val offsetX = offset.getData()[0]
        val offsetY = offset.getData()[1]
        offset.getData()[0] = offsetX * cosA - offsetY * sinA
        offset.getData()[1] = offsetX * sinA + offsetY * cosA
        if (LogFlags.debug && (isDebugLogging() || actorView.isDebugTarget())) {
            p("===" + actor.getName() + ".attachItemToHand(slot=" + slot + " bone=" + bone + " item=" + itemName + " angle=" + effectiveAngle + ")")
        }
        if (itemActor != null) {
            // check throws IllegalStateException when itemActor is a BaseActor but not an Actor.
            check(itemActor is Actor)
            attachActorToSlot(
                slot, bone, x, y, effectiveAngle, startOffset.getData()[0], startOffset.getData()[1],
                offset.getData()[0], offset.getData()[1], scale, true, itemActor
            )
        } else {
            attachItemToSlot(
                slot, bone, x, y, effectiveAngle, startOffset.getData()[0], startOffset.getData()[1],
                offset.getData()[0], offset.getData()[1], scale, true, itemName
            )
        }
        handActive[handIndex] = true
        // Mode 0 with both hands now full becomes state 2: a left item in mode 0 gives state 0,
        // and a right item added after it gives state 2.
        if (holdMode == 0 && handActive[0] && handActive[1]) {
            handState = 2
        } else {
            handState = holdMode
        }
    }

    companion object


    /** An actor, known by name, whose coming within the distance onApproach reports. */
    class ApproachData(val name: String, val distance: Float) {
        /** The actor of that name, once it has been found. */
        var cachedActor: BaseActor? = null
            internal set
        /**
         * Result of the last check, so onApproach is told on the change from far to near, not on
         * every frame.
         */
        internal var isNear = false
    }

    /**
     * Watched actors, checked every frame in updateSurroundings.
     */
    private val approaches = ArrayList<ApproachData>()

    /** Tracks of other skeletons (the door) that play in step with a track of this body. */
    protected val trackPairs = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()

    /**
     * Whether the actor keeps to the ground as it walks: during a move its height is held at 0.
     * Seated scenes turn it off.
     */
    var isGrounded = true

    /** Watches for the actor the data names to come near; onApproach is told each time it does. */
    fun addApproach(data: ApproachData) {
        approaches.add(data)
    }

    /** Told when a watched actor has come within its distance. */
    protected open fun onApproach(data: ApproachData) {}

    /**
     * Runs every frame from onUpdate. It grounds the actor while a MoveAction runs, checks
     * approaches and keeps paired tracks at this body's time scale.
     */
    private fun updateSurroundings() {
        if (isGrounded && currentCmd is MoveAction) actor.worldY = 0f
        for (data in approaches) {
            // Looks the actor up by name in the village container and keeps it once found; until
            // then the entry is skipped and looked up again on the next frame.
            val other = data.cachedActor
                ?: (village.getContainer().getChildByName(data.name) as? BaseActor)?.also { data.cachedActor = it }
                ?: continue
            // A hidden actor counts as far; distance is measured on the x–z plane.
            val near = other.isVisible &&
                Vec2(other.worldX - actor.worldX, other.worldZ - actor.worldZ).length() <= data.distance
            if (near && !data.isNear) onApproach(data)
            data.isNear = near
        }
        // A pair ends once this body's entry has completed or been replaced.
        val pairs = trackPairs.iterator()
        while (pairs.hasNext()) {
            val (own, other) = pairs.next()
            // Copied every frame, so a speed change on this body's entry reaches the paired entry.
            other.timeScale = own.timeScale
            if (own.isComplete || tracks[own.trackIndex] !== own) pairs.remove()
        }
    }

    /**
     * Told when an animation has turned the body round by itself (the home-out carrying an object,
     * at its "flip" event or its end): the actor faces direction 1 from then on.
     */
    protected fun onStartHook(swapAnimations: Boolean) {
        // When the actor already faces 1 there is no swap, so items are not mirrored twice.
        if (direction == 1) return
        direction = 1
        onChangeDirection(swapAnimations)
    }

    /**
     * Loads a skeleton of its own (a prop of the scene) into the village: it plays the animation
     * given, looping, and onLoaded is told once it is ready.
     */
    fun loadSkeleton(name: String, animation: String, scale: Float, onLoaded: (Actor) -> Unit): Actor {
        // The returned actor is already in the container but may not be loaded yet; onLoaded is
        // the point to wait for.
        val prop = Actor(actor.landscapeView)
        prop.name = name
        prop.scale = scale
        prop.setSkeletonFiles(arrayOf("$name.skel"))
        prop.setDefaultAnimation(animation)
        village.getContainer().addChild(prop)
        prop.onLoaded(onLoaded)
        return prop
    }

    /** The same as attachItemToHand. */
    fun attachItemToHand2(
        handIndex: Int,
        holdMode: Int,
        itemName: String,
        itemActor: BaseActor?,
        x: Float,
        y: Float,
        offset: Vec2 = Vec2(0.0f),
        startOffset: Vec2 = Vec2(0.0f),
        scale: Float = 0.0f,
        angle: Float = 0.0f
    ) = attachItemToHand(handIndex, holdMode, itemName, itemActor, x, y, offset, startOffset, scale, angle)

    /** Puts an item in a hand; the same as attachItemToHand. */
    fun attachItem(
        handIndex: Int, holdMode: Int, itemName: String, itemActor: BaseActor?, x: Float, y: Float,
        offset: Vec2 = Vec2(0.0f), startOffset: Vec2 = Vec2(0.0f), scale: Float = 0.0f, angle: Float = 0.0f,
    ) = attachItemToHand(handIndex, holdMode, itemName, itemActor, x, y, offset, startOffset, scale, angle)

    /**
     * Another name for attachItemToHand.
     */
    fun attachActor(
        handIndex: Int, holdMode: Int, itemName: String, itemActor: BaseActor?, x: Float, y: Float,
        offset: Vec2 = Vec2(0.0f), startOffset: Vec2 = Vec2(0.0f), scale: Float = 0.0f, angle: Float = 0.0f,
    ) = attachItemToHand(handIndex, holdMode, itemName, itemActor, x, y, offset, startOffset, scale, angle)

    /** Sets how the head moves; the same as setHeadVariation. */
    fun setHeadMode(type: HeadMode, target: BaseActor? = null, duration: Int = Int.MAX_VALUE) = setHeadVariation(type, target, duration)

    /** Faces the side given (1 left, 2 right) and waves; finishes once the wave has played. */
    inner class WaveAction(private val side: Int) : SceneAction() {
        override fun getName() = "wave(${DirectionUtils.toName(side)})"

        override fun start() {
            actor.isVisible = true
            changeDirection(side)
            playAnimation(0, "wave", false)
        }

        override fun update(dt: Float) = updateTrack(0, dt)
    }
}
