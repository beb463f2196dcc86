/*
 * Walks the cat toward a target point. doStart records the start position that interpolateZ needs.
 * Each time the queue empties, a long remaining distance may be covered by one random leg followed
 * by the linked script; otherwise the script queues a single walk to the target and a reset.
 */
package app.pet.idle

import action.ResetAction
import action.WalkAction
import app.character.ScriptBase
import util.DirectionUtils
import kotlin.math.abs
import kotlin.math.max
import kotlin.random.Random
import logging.Logger
import geom.Vec2
import stage.Actor

class WalkBehavior(actor: Actor, private val targetX: Float, targetZ: Float) : CatScript(actor) {
    private var startX = Float.NaN
    private var startZ = Float.NaN
    private var speed = 0.1f
    /**
     * A NaN z keeps the walk at the actor's depth at construction time.
     */
    private val targetZ = if(targetZ.isNaN()) actor.worldZ else targetZ
    private var mirrorX = false
    private var stopAtEnd = true

    constructor(actor: Actor, v: Vec2) : this(actor, v.coords[0], v.coords[1])

    override fun onQueueEmpty() {
        val actorX = actor.worldX
        val distance = (targetX - actorX)

        // long walks are split: first walk a random part of the way
        if( abs(distance) > 250f) {
            val minDistance = 50f
            // With the default speed 0.1 this is 2000, so a leg is drawn from 50 to just under
            // 2000 units.
            val maxDistance = if(speed > 0.01) 200f / speed else 1000f
            val legLength = minDistance + Random.nextFloat() * max(0f, maxDistance - minDistance)
            // A leg replaces the direct walk only when it is shorter than the remaining distance;
            // otherwise the cat walks straight to the target.
            if (legLength < abs(distance)) {
                // medium distance
                walkForward(legLength)
                addCallback {
                    // actorX is captured in onQueueEmpty, so this compares the target with the
                    // position before the leg.
                    if ( (targetX - actorX) * DirectionUtils.dirSign(direction) < 0f) {
                        Logger.field("distance", targetX - actorX)
                        Logger.field((200f).toString(), 200F)
                        Logger.warn("chill out of range")
                    }
                }
                val script = getLinkedScript()
                if (script != null) addScript(script)
                return
            }
        }

        walkToTarget2()
        addCmd(ResetAction())
    }

    private fun walkForward(distance: Float ) {
        // Moves along the current facing, not by the sign of the remaining distance.
        val x = actor.worldX + DirectionUtils.dirSign(direction) * distance
        val z = interpolateZ(x)
        val action = WalkAction(Vec2(x, z))
        action.setStopAtEnd(true)
        action.setRelative(true)
        addCmd(action)
    }

    private fun walkToTarget2() {
        val action = WalkAction(Vec2(targetX, targetZ))
        action.setStopAtEnd(stopAtEnd)
        action.setMirrored(mirrorX)
        addCmd(action)
    }

    private fun interpolateZ(x: Float): Float {
        if( startZ == targetZ ) {
            return startZ
        }
        // Gives linear depth along the start-to-target line; for example, start (0, 0), target
        // (1000, 100) and x 300 give z 30.
        return startZ + (x - startX) * (targetZ - startZ) / (targetX - startX)
    }

    override fun doStart() {
        inertia = ScriptBase.InertiaMode.NO_INERTIA
        startX = actor.worldX
        startZ = actor.worldZ

    }

    override fun doFinish() {
    }

}
