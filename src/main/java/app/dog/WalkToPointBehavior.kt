/*
 * Walks the dog to a target point in legs of random length. Each time the queue empties, a target
 * more than 250 away along x gets one leg toward it, with z taken from the line between start and
 * target, plus any follow-up child. Otherwise the dog walks straight to the target and a
 * ResetAction ends the walk. doStart must run before the first leg, as it records the start point
 * that interpolateZ uses.
 */
package app.dog

import action.ResetAction
import action.WalkToAction
import app.character.ScriptBase
import geom.Vec2
import kotlin.math.max
import kotlin.random.Random
import logging.Logger
import stage.Actor
import scripting.Script
import util.DirectionUtils

class WalkToPointBehavior : DogFetchBehavior {
    private val targetX: Float
    private val targetZ: Float
    private var stepSpeed: Float = .1f
    private var facingFlag: Boolean = false
    private var hasArrived: Boolean = true
    private var startX: Float = Float.NaN
    private var startZ: Float = Float.NaN

    constructor(actor: Actor, targetX: Float, targetZ: Float) : super(actor) {
        this.targetX = targetX
        // A NaN target z keeps the dog at its current depth.
        this.targetZ = if (targetZ.isNaN()) actor.getWorldZ() else targetZ
    }

    constructor(actor: Actor, point: Vec2) : this(actor, point.toArray()[0], point.toArray()[1])

    override fun doFinish() = Unit

    override fun onQueueEmpty() {
        val walker = actor
        val x = walker.getWorldX()
        val distance = Math.abs(targetX - x)

        if (distance > 250f) {
            val minDistance = 50f
            val maxDistance = 200f
            // With stepSpeed .1 the range is 200 / .1 = 2000, so a leg is 50 + 1950 × r, from 50
            // up to just under 2000; at a stepSpeed of .01 or less the range is 1000.
            val range = if (stepSpeed > .01) maxDistance / stepSpeed else 1000f
            val stepSize = max(0f, range - minDistance) * Random.nextFloat() + minDistance

            // A leg at least as long as the remaining distance is dropped in favour of the
            // straight walk home.
            if (stepSize < Math.abs(targetX - x)) {
                walkTowardTarget(stepSize)
                addCallback {
                    reportOutOfRange(this, x, maxDistance, it)
                }
                createFollowUp()?.let {
                    runChild(it)
                }
                return
            }
        }

        walkHome()
        enqueue(ResetAction())
    }

    private fun walkTowardTarget(stepSize: Float) {
        val walker = actor
        val x = walker.getWorldX()
        // The leg's side along x comes from the current direction's sign.
        val nextX = x + DirectionUtils.sign(direction) * stepSize
        val nextZ = interpolateZ(nextX)
        val walkAction = WalkToAction(Vec2(nextX, nextZ)).apply {
            setPrecise(true)
            setContinuous(true)
        }

        enqueue(walkAction)
    }

    private fun walkHome() {
        val walkAction = WalkToAction(Vec2(targetX, targetZ)).apply {
            setPrecise(hasArrived)
            setFacing(facingFlag)
        }

        enqueue(walkAction)
    }

    override fun doStart() {
        inertia = ScriptBase.InertiaMode.NO_INERTIA
        startX = actor.getWorldX()
        startZ = actor.getWorldZ()
    }

    private fun reportOutOfRange(
        v: WalkToPointBehavior,
        x: Float,
        maxDistance: Float,
        it: Script,
    ) {
        // An error is logged only when the signed distance from the leg's starting x to the target
        // is negative.
        val distance = (v.targetX - x) * DirectionUtils.sign(v.direction)
        if (distance < 0f) {
            val logger = Logger
            logger.setParam("distance", v.targetX - x)
            logger.setParam(maxDistance.toString(), maxDistance)
            logger.error("chill out of range")
        }
    }

    // Linear interpolation of z between the start point and the target along x
    private fun interpolateZ(value: Float): Float {
        val startZ = this.startZ
        // Example: start (0, 10) and target (400, 30) give 10 + 100 × 20 / 400 = 15 at x 100.
        if (startZ == targetZ) {
            return startZ
        }

        val targetX = this.targetX

        return startZ + (value - startX) * (targetZ - startZ) / (targetX - startX)
    }
}
