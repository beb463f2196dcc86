/*
 * Plays one short scene of grandpa chosen by an index from 0 to 5: shaking a fist, going out with
 * a gun, peeping out with or without a candle, or walking out to feed the chickens and back.
 * `doStart` turns the index into an action class, and `actionFactory` builds that action as a
 * command. The door actions play one animation by the door and hide the actor at path node 2 when
 * it ends. Feeding adds walk commands out to node 20 and back around the feeding action.
 * `chickenPending` is shared between the scene and `FeedChickenAction`, so the feed fires once for
 * each start of that action.
 */
package app.grandpa

import action.ActionFactory
import action.CompleteAction
import action.MoveAction
import action.ResetAction
import action.SceneAction
import action.StopAction
import stage.Actor
import character.LayoutConstants
import app.character.TurnableCharacter
import color.ColorMath
import color.ColorTransformUtil
import math.MathUtil
import geom.Vec2
import geom.Vec3
import geom.Vec4

/**
 * Grandpa performing one short action: shaking a fist, going out with a gun,
 * peeping out of the door or feeding the chickens.
 */
class GrandpaSingleAction(
    character: Actor,
    action: Int,
    nearDoorImmediately: Int = 0,
) : OutdoorHomeScene(
    name = "grandpa_single_action",
    actor = character,
    nearDoorImmediately = nearDoorImmediately,
) {
    /** Which action the scene plays: 0 the fist, 1 and 2 feeding, 3 the gun, 4 and 5 peeping out. */
    private val index = action

    /**
     * Set to true in `FeedChickenAction.start` and cleared after the first feed, so the chickens
     * get fed once for each run of the animation.
     */
    private var chickenPending = true
    /**
     * Maps each action class to a constructor, and `doStart` calls `create` with one of those
     * classes; all five are registered in `init` below.
     */
    private val actionFactory = ActionFactory()
    /**
     * The positions in this array matter: the actions use fixed indices, and `getMixDuration` and
     * `rotationAnimFor` compare against these entries.
     */
    private val animNames = arrayOf(
        "mini_scene/shake_ones_fist",
        "feed_chicken",
        "schaman",
        "mini_scene/go_out_with_a_gun",
        "mini_scene/peep_out",
        "mini_scene/peep_out_candle",
    )

    init {
        actionFactory.register(ShakeFistAction::class) { ShakeFistAction() }
        actionFactory.register(FeedChickenAction::class) { FeedChickenAction() }
        actionFactory.register(GoOutWithGunAction::class) { GoOutWithGunAction() }
        actionFactory.register(PeepOutAction::class) { PeepOutAction() }
        actionFactory.register(PeepOutCandleAction::class) { PeepOutCandleAction() }
    }

    /**
     * The fist animation plays on track 0 while the village door plays "shake one's fist".
     */
    inner class ShakeFistAction : AnimAction(animNames[0], "shake one's fist") {
        private val actionName = "fist"

        override fun getName(): String = actionName
    }

    inner class FeedChickenAction : SceneAction() {
        private val actionName = "feedChicken"

        override fun getName(): String = actionName

        override fun update(dt: Float) {
            val track = tracks[0]
            if (chickenPending) {
                // The fraction of the animation played so far, or 0 when track 0 is missing. For
                // example, trackTime 0.3 over a duration of 2 gives exactly 0.15, which does not
                // pass the test, so the feed waits for a later frame.
                val executionTime = if (track != null) track.trackTime / track.trackDuration else 0f
                if (executionTime > 0.15f) {
                    // Adds 25 to the chickens one time. The flag cleared below keeps later frames
                    // of the same animation from feeding again.
                    village.chickens.feed(25)
                    chickenPending = false
                }
            }
            updateTrack(0, dt)
        }

        override fun start() {
            chickenPending = true
            playAnimation(0, animNames[1], false)
        }
    }

    inner class GoOutWithGunAction : AnimAction(animNames[3], "go out with a gun") {
        private val actionName = "gun"

        override fun getName(): String = actionName
    }

    inner class PeepOutAction : AnimAction(animNames[4], "peep_out") {
        private val actionName = "peepOut"

        override fun getName(): String = actionName
    }

    inner class PeepOutCandleAction : AnimAction(animNames[5], "peep_out_candle") {
        private val actionName = "peepOutCandle"

        override fun getName(): String = actionName

        /**
         * Works like `AnimAction.update`, but also drives the candle lighting each frame and
         * clears the tint when the animation ends.
         */
        override fun update(dt: Float) {
            val track = tracks[0]
            if (track == null) {
                setCurrentState(CompleteAction())
                return
            }

            if (track.isComplete) {
                val p = pathSet.getNode(2).position
                actor.setWorldX(p.toArray()[0])
                actor.setWorldY(0f)
                actor.setWorldZ(p.toArray()[1])
                actor.setVisible(false)
                // Without this reset, the candle tint would stay on the hidden actor after the
                // animation completes.
                resetColorTransform()
                setCurrentState(CompleteAction())
                return
            }

            // `t` runs from 0 to 1 over the animation. The two `MathUtil.ramp` calls are
            // multiplied with the flicker, and the result becomes the alpha of `colorTransform`.
            val t = track.trackTime / track.trackDuration
            val visibilityK = MathUtil.ramp(t, 0f, 0.11818182f) * MathUtil.ramp(t, 1f, 0.8954545f)
            val flicker = ColorMath.flicker(elapsedTime, 30f, 0.25f)
            val colorTransform = Vec4(1f, 0.6f, 0.1f, visibilityK * flicker)
            val baseColor = ColorMath.intensity(landscapeView.lighting.ambient.value)
            val colorTransform2 = spineObject.requestColorTransform()
            // The copy is taken before `applyLight`, so `mix` below blends the unlit transform
            // with the lit one, weighted by the ambient intensity.
            val baseMul = ColorTransformUtil.copy(colorTransform2)
            landscapeView.lighting.applyLight(colorTransform2, actor.distanceMeters, "light")

            // The body tint is the warm color (1, 0.6, 0.1) scaled by alpha × 0.5. With an alpha
            // of 0.8 this gives (0.4, 0.24, 0.04).
            spineObject.setColorTransform(
                ColorTransformUtil.mix(
                    ColorTransformUtil.tint(
                        colorTransform2,
                        Vec4(
                            Vec3(
                                colorTransform.toArray()[0],
                                colorTransform.toArray()[1],
                                colorTransform.toArray()[2],
                            ) * colorTransform.toArray()[3] * 0.5f,
                            1f,
                        ),
                    ),
                    baseMul,
                    baseColor,
                ),
            )
            spineObject.applyColorTransform()

            // The candle and the flame get the same tint: 1.75 brightness, faded by the candle
            // alpha.
            spineObject.setSlotColorTransform(
                "candle",
                ColorTransformUtil.tint(colorTransform2, Vec4(Vec3(1.75f), colorTransform.toArray()[3])),
                true,
            )
            spineObject.setSlotColorTransform(
                "flame",
                ColorTransformUtil.tint(colorTransform2, Vec4(Vec3(1.75f), colorTransform.toArray()[3])),
                true,
            )
            // The glare keeps the warm color at 1.75 brightness, and its alpha is reduced to 0.6
            // of the candle alpha.
            spineObject.setSlotColorTransform(
                "fx_0003_glare_2",
                ColorTransformUtil.tint(
                    colorTransform2,
                    Vec4(
                        Vec3(
                            colorTransform.toArray()[0],
                            colorTransform.toArray()[1],
                            colorTransform.toArray()[2],
                        ) * 1.75f,
                        colorTransform.toArray()[3] * 0.6f,
                    ),
                ),
                true,
            )
        }
    }

    // The door animations start without blending from the previous one.
    override fun getMixDuration(cur: String, next: String): Float {
        // Only the feeding animation and "schaman" fall through to the blending from the
        // superclass.
        return when (next) {
            animNames[0], animNames[3], animNames[4], animNames[5] -> 0f
            else -> super.getMixDuration(cur, next)
        }
    }

    override fun onQueueEmpty() {
    }

    /**
     * Starts the actor hidden at path node 2, two units further along z. `AnimAction.start` later
     * moves it to the door.
     */
    override fun doStart() {
        val nodePosition = pathSet.getNode(2).position
        actor.setWorldX(nodePosition.toArray()[0])
        actor.setWorldZ(nodePosition.toArray()[1] + 2)
        actor.setVisible(false)

        val targets = listOf(9, 0, 1, 3)

        // Indices 1 and 2 both select feeding. Any index outside 0..5 throws
        // `ArrayIndexOutOfBoundsException` here.
        val action = arrayOf(
            ShakeFistAction::class,
            FeedChickenAction::class,
            FeedChickenAction::class,
            GoOutWithGunAction::class,
            PeepOutAction::class,
            PeepOutCandleAction::class,
        )[index]

        // The door actions need no walking, so they are queued alone before the final reset.
        if (listOf(ShakeFistAction::class, GoOutWithGunAction::class, PeepOutAction::class, PeepOutCandleAction::class).contains(action)) {
            addCmd(actionFactory.create(action))
        } else {
            val randomTarget = targets.random()
            // Feeding always walks to node 20. The random node is used only by the other classes
            // in this branch.
            val target = if (action == FeedChickenAction::class) 20 else randomTarget
            val path = pathSet.findPath(worldPos, target)
            addBehaviors()
            // The walk starts at 1 because `path[0]` is the actor's current spot. The loop below
            // walks back from `size - 2`. For a path [a, b, c], the actor goes out to b and c and
            // returns through b and a.
            for (i in 1 until path.size) {
                addCmd(MoveAction(path[i], MoveAction.MoveMode.MOVE))
            }
            addCmd(actionFactory.create(action))
            if (action == FeedChickenAction::class) {
                addCmd(FeedChickenAction())
            }
            for (i in path.size - 2 downTo 0) {
                addCmd(MoveAction(path[i], MoveAction.MoveMode.MOVE))
            }
            addCmd(StopAction())
            addCmd(HomeInState())
        }
        // Added in both branches, so every variant ends with a reset.
        addCmd(ResetAction())
    }

    override fun rotationAnimFor(walkAnim: String, reversed: Boolean): String? {
        // All six scene animations use "rotation/0" for turning.
        for (anim in animNames) {
            if (walkAnim == anim) {
                return "rotation/0"
            }
        }
        return super.rotationAnimFor(walkAnim, reversed)
    }

    /**
     * A door scene with one animation: `start` shows the actor beside the door and plays the
     * animation with a matching door animation, and `update` hides the actor once the animation
     * ends.
     */
    abstract inner class AnimAction(
        private val animName: String,
        private val doorName: String,
    ) : SceneAction() {
        override fun update(dt: Float) {
            val track = tracks[0]
            // A missing track counts as finished, so the action still completes and the actor is
            // hidden at node 2.
            if (track == null || track.isComplete) {
                val p = pathSet.getNode(2).position
                actor.setWorldX(p.toArray()[0])
                actor.setWorldY(0f)
                actor.setWorldZ(p.toArray()[1])
                actor.setVisible(false)
                setCurrentState(CompleteAction())
            }
        }

        override fun start() {
            val p = pathSet.getNode(2).position
            // Placed 100 units left of node 2, 25 units below ground level, and one layer above
            // `LayoutConstants.basePseudoZ()`.
            actor.setWorldX(p.toArray()[0] - 100f)
            actor.setWorldY(-25f)
            actor.setWorldZ(p.toArray()[1] + 2)
            direction = 2
            actor.setVisible(true)
            actor.setPseudoZ(LayoutConstants.basePseudoZ() + 1f)
            getTrackNames()[0] = ""
            playAnimation(0, animName, false)
            // The door plays the named animation first, and then "idle" is called with the extra
            // `true` argument.
            village.doorAnimator.play(doorName, speedScale)
            village.doorAnimator.play("idle", speedScale, true)
            // Sets the x and z parts of `velocity` to the components of a zero vector.
            val vel = velocity
            val vector = Vec2(0f)
            vel.toArray()[0] = vector.toArray()[0]
            vel.toArray()[2] = vector.toArray()[1]
        }
    }

    companion object
}
