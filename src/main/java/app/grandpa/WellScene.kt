/*
 * Runs a scene where grandpa fetches water at the well. Every command is queued in doStart: he
 * reaches node 33, takes water, pauses, stops, goes home and resets, and onQueueEmpty adds
 * nothing. TakeWaterAction plays grandpa's take_water animation together with the well actor's
 * spine animation. On each update it copies grandpa's track time onto the well so the two
 * animations stay in step. Home in and out use well-specific animations with custom mix times.
 * While the base animation is "walk", the walk animation is chosen by angle, z and direction.
 */
package app.grandpa

import action.PauseAction
import action.ResetAction
import action.SceneAction
import action.StopAction
import app.character.TurnableCharacter
import geom.Vec2
import rs.lib.mp.spine.SpineObject
import stage.Actor

class WellScene(actor: Actor, flags: Int = 0) : OutdoorHomeScene("grandpa_well", actor, flags) {

    /**
     * Looked up by the name "well_spn" in container on every access.
     */
    private val wellActor: Actor get() = container.getChildByName("well_spn") as Actor
    private val spine: SpineObject get() = wellActor.spineObject

    init {
        setPinned(0f)
    }

    override fun getHomeInAnimation(index: Int): Pair<String, String> = Pair("well/home_in_45", "open_home_in_well")

    override fun getHomeOutAnimation(playLine: Boolean): Pair<String, String> {
        // Sets direction to 1 as a side effect whenever the home-out animation is requested.
        direction = 1
        require(playLine)
        val line =
            if (playLine) "well/home_out"
            else ""
        return Pair(line, "open_home_out")
    }

    override fun getMoveSpeed(name: String, progress: Float): Float {
        if (name.startsWith("well/") && name.contains("walk")) {
            return (actorView.speed() * speedMultiplier)
        }
        return super.getMoveSpeed(name, progress)
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // The switch into any home_out animation has no blend, and the switch into home_in_45
        // blends over 0.25.
        if (next.contains("home_out")) return 0f
        if (next.contains("home_in_45")) return 0.25f
        return super.getMixDuration(cur, next)
    }

    override fun pickOpenState(): Int = 0

    override fun onQueueEmpty() { }

    override fun doStart() {
        if (hasMask(1)) {
            direction = 1
            setStartPosition(33)
        } else {
            // Without mask 1, grandpa turns to direction 1 and reaches node 33 through an instant
            // PauseAction instead of a start position.
            turnTo(1)
            val pause = PauseAction(33)
            pause.setInstant(true)
            addCmd(pause)
        }
        addCmd(TakeWaterAction())
        addCmd(PauseAction(2))
        addCmd(StopAction())
        addCmd(HomeInState())
        addCmd(ResetAction())
    }

    override fun walkAnimFor(angle: Float, z: Boolean): String {
        var result: String
        // Example: with z true, angle 10 and direction 2, this gives walk_full_bucket. With z
        // false and angle 30 it gives diagonal_walk_from_45. Only z true with angle 20 or more
        // gives diagonal_walk_45.
        if (getBaseAnim() == "walk") {
            result = "well/walk_empty_bucket"
            if (z) {
                if (angle < 20f) {
                    if (direction != 1) {
                        result = "well/walk_full_bucket"
                    }
                } else {
                    result = "well/diagonal_walk_45"
                }
            } else if (!(angle < 20f)) {
                result = "well/diagonal_walk_from_45"
            }
        } else {
            result = super.walkAnimFor(angle, z)
        }
        return result
    }

    inner class TakeWaterAction : SceneAction() {

        override fun getName(): String = "takeWater"

        override fun start() {
            this@WellScene.setAnimation(0, "well/take_water", false)
            this@WellScene.spine.setAnimation(0, "animation", false, false)
            // Copies the two components of Vec2(0f) into velocity slots 0 and 2, leaving slot 1
            // unchanged.
            val v = this@WellScene.velocity
            val nop = Vec2(0f)
            v.values()[0] = nop.values()[0]
            v.values()[2] = nop.values()[1]
        }

        override fun update(deltaTime: Float) {
            val track = this@WellScene.trackEntries[0]
            // keeps the well animation in step with grandpa's
            val c = this@WellScene.spine.state.getCurrent(0)
            // Grandpa's track time is copied only while both tracks exist.
            if (track != null && c != null) {
                c.trackTime = track.trackTime
            }
            // The action ends as soon as grandpa's track 0 is missing or complete, which lets the
            // PauseAction queued after it run.
            if (track == null || track.isComplete) {
                finish()
            }
        }
    }

    companion object
}
