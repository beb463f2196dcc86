/*
 * Holds what the grandma scenes share: the walk mode, the home-in and home-out clips, and timing
 * rules layered over TurnableCharacter. The playAnimation override watches the carrying variant of
 * the indoor-to-outdoor clip on track 0 and runs the start hook from its track events.
 * getMixDuration, rotationAnimFor and getTimeScale handle home-out and walk clips and pass
 * everything else to the superclass, and the subclasses override them again for their own clips.
 * SkinSetupAction applies the village skin and finishes at once; both scenes here queue it first.
 */
package grandma.scene

import action.SceneAction
import stage.Actor
import app.anim.AnimNames
import app.character.TurnableCharacter
import debug.LogFlags
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

sealed class GrandmaSceneBase(
    id: String,
    actor: Actor,
    mask: Int,
) : TurnableCharacter(id, actor, mask) {
    /** How she walks: 1 slowly, her steps played at walkSpeed to match; 2 at her usual pace. */
    private var walkMode = 2

    /**
     * Only mode 1 changes timing, in getTimeScale; other values leave walk clips at the superclass
     * scale.
     */
    fun setWalkMode(mode: Int) {
        walkMode = mode
    }

    /** A scene that finds her indoors begins with her coming out of the house. */
    override fun onStart() {
        super.onStart()
        // Skipped when hasMask(1) holds or the actor is already visible.
        if (!hasMask(1) && !actor.isVisible) addHomeOutBehaviors()
    }

    override fun getHomeInAnimation(type: Int): Pair<String, String> =
        Pair(
            AnimNames.getOutdoorToIndoor()[0],
            "grandma/open_home_in"
        )

    /**
     * withObject picks the carrying variant, index 1, which playAnimation watches for the start
     * hook.
     */
    override fun getHomeOutAnimation(withObject: Boolean): Pair<String, String> =
        Pair(
            if (withObject) AnimNames.getIndoorToOutdoor()[1] else AnimNames.getIndoorToOutdoor()[0],
            "grandma/open_home_out"
        )

    /**
     * Plays the body clip on track 0 and the door clip on the home view at speedScale. The two are
     * paired in trackPairs only when both started, and then the home view loops idle.
     */
    override fun onHomeIn(withObject: Boolean) {
        direction = 1
        val trackPair = this.getHomeInAnimation()
        homeInThreshold = 1f
        var trackEntry: SpineTrackEntry?
        trackEntry = this.playAnimation(0, trackPair.first, false, withObject)
        val soundEntry = this.village.homeView.play(trackPair.second, speedScale)
        if (trackEntry != null && soundEntry != null) {
            this.trackPairs.add(Pair(trackEntry, soundEntry))
        }
        this.village.homeView.setAnimation("idle", 1f, true)
    }

    override fun playAnimation(
        trackIndex: Int,
        name: String,
        loop: Boolean,
        queue: Boolean,
        reset: Boolean,
        delay: Float,
        duration: Float,
        immediately: Boolean
    ): SpineTrackEntry? {
        val spineTrackEntry =
            super.playAnimation(
                trackIndex,
                name,
                loop,
                queue,
                reset,
                delay,
                duration,
                immediately
            )
        // Only the carrying home-out clip on track 0 gets the listener; a null entry gets nothing
        // attached.
        if (trackIndex == 0 && name == AnimNames.getIndoorToOutdoor()[1]) {
            if (spineTrackEntry != null) {
                spineTrackEntry.listener = { _: SpineAnimationState, type: Int, _: SpineTrackEntry, eventName: String ->
                    onHomeOutTrackEvent(type, eventName)
                }
            }
        }
        return spineTrackEntry
    }

    private fun onHomeOutTrackEvent(type: Int, eventName: String) {
        when (type) {
            // END calls the start hook right away. EVENT calls it only when the event is named
            // "flip".
            SpineAnimationState.END -> {
                super.onStartHook(false)
            }

            SpineAnimationState.EVENT -> {
                if (eventName == "flip") {
                    super.onStartHook(false)
                }
            }
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Home-out with an object and the hand carry tracks cut to the next clip with no blend.
        if (cur == AnimNames.getIndoorToOutdoor()[1]
            || cur == "tracks/hand/home_out/hand_carry_right"
            || cur == "tracks/hand/home_out/hand_carry_left"
        ) {
            return 0f
        }
        return super.getMixDuration(cur, next)
    }

    override val speedScale: Float
        get() = LogFlags.speed

    override fun rotationAnimFor(walkAnim: String, noFlip: Boolean): String? {
        // Any indoor-to-outdoor clip turns through rotation/0 under noFlip and uses no rotation
        // otherwise.
        val rotationAnimationName: String? = if (walkAnim in AnimNames.getIndoorToOutdoor()) {
            if (noFlip) "rotation/0" else null
        } else {
            super.rotationAnimFor(walkAnim, noFlip)
        }
        return rotationAnimationName
    }

    override fun getTimeScale(trackIndex: Int, name: String): Float {
        // walk/start is fixed at 0.75 before the mode check, so mode 1 does not slow it. Other
        // walk/ clips in mode 1 get the superclass scale times walkSpeed, e.g. 1 × 0.65 = 0.65 in
        // the coffee scene.
        if (name == "walk/start") {
            return 0.75f
        }
        if (walkMode == 1 && name.startsWith("walk/")) {
            return super.getTimeScale(trackIndex, name) * walkSpeed
        }
        return super.getTimeScale(trackIndex, name)
    }

    inner class SkinSetupAction : SceneAction() {
        override fun getName(): String = "skinDefault"

        /**
         * Applies the skin named in the village config, resets the skeleton to its setup pose, and
         * finishes inside start so the next queued command runs right away.
         */
        override fun start() {
            val skin = this@GrandmaSceneBase.village.skinConfig.skinName
            this@GrandmaSceneBase.spineObject.skeleton.setSkin(skin)
            this@GrandmaSceneBase.spineObject.skeleton.setToSetupPose()
            finish()
        }
    }
    companion object {
        /**
         * "dances"
         */
        private val DANCES: String = "dances"

        /**
         * "dances/pensive_dance/start"
         */
        private val PENSIVE_DANCE_START: String = "dances/pensive_dance/start"

        /**
         * "dances/pensive_dance/end"
         */
        private val PENSIVE_DANCE_END: String = "dances/pensive_dance/end"

        /**
         * "dances/pensive_dance/default"
         */
        private val PENSIVE_DANCE_DEFAULT: String = "dances/pensive_dance/default"

        /**
         * "dances/waltz"
         */
        private val WALTZ: String = "dances/waltz"
    }
}
