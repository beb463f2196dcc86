/*
 * Runs an outdoor scene in which grandpa carries a basket to path node 36 and lingers there,
 * mixing plucking clips with short moves and turns, until rain or a time limit sends him home.
 * doStart stores the node position, queues the walk there or places him at once when mask 1 is
 * set, attaches the basket and subscribes to rain. After that, each time the command queue
 * empties, onQueueEmpty queues the next step. The rain handler only sets rainStarted, and the next
 * queue-empty check reads that flag before choosing anything else.
 */
package app.grandpa

import app.character.TurnableCharacter.HomeInState
import app.character.TurnableCharacter.TurnState
import behavior.Mood
import events.EventBus.EventListener
import events.EventBus.EventMessage
import geom.Vec2
import random.WeightedRandom
import action.AnimationAction
import action.MoveAction
import action.PauseAction
import action.ResetAction
import action.RunAnimAction
import action.StopAction
import stage.Actor
import util.DirectionUtils

class GrandpaBasketActor(
    actor: Actor, private val mood: Mood, scriptIndex: Int = 0,
) : OutdoorHomeScene("grandpa_mushrooms", actor, scriptIndex), EventListener {
    override fun onQueueEmpty() {
        // Rain or more than 120 elapsed units queues the go-home sequence in place of another
        // step, and walkSpeed goes back to 1 after the 0.6 used for moves.
        if (rainStarted || elapsedTime > 120) {
            addCmd(PauseAction(2))
            addCmd(StopAction())
            addCmd(HomeInState())
            addCmd(ResetAction())
            walkSpeed = 1f
        } else {
            // The three outcomes have equal weight: 0 queues no clip, and 1 or 2 queues one of the
            // two plucking animations, each with a one-in-three chance.
            val clip = WeightedRandom(
                arrayOf<Pair<Float, Int>>(
                    Pair(1f, 0),
                    Pair(1f, 1),
                    Pair(1f, 2)
                )
            ).next()
            when (clip) {
                1 -> addCmd(AnimationAction(animations[0]))
                2 -> addCmd(AnimationAction(animations[1]))
            }
            // Only x components are compared. For example, target x 900 and world x 100 give 800,
            // so when facing left he turns.
            val distToRight = target.toArray()[0] - worldPos.toArray()[0]
            val facingLeft = actor.direction == 1
            // Direction 1 faces left. He turns when facing left more than 700 left of the node, or
            // facing right once past it.
            val turnNeeded =
                (distToRight > 700 && facingLeft) || (distToRight < 0 && !facingLeft)
            if (turnNeeded) {
                addCmd(TurnState(DirectionUtils.opposite(actor.direction)))
            } else {
                // The move takes him 50 on in the direction he faces, at reduced speed.
                val backOff = if (facingLeft) -50 else 50
                val moveAction = MoveAction(moveTrack, MoveAction.MoveMode.MOVE_OFFSET)
                // The x offset is the negated distance plus backOff; for example, distToRight 300
                // while facing right gives -250.
                moveAction.setOffset(Vec2(-distToRight + backOff, 0f))
                addCmd(moveAction)
                walkSpeed = 0.6f
            }
        }
    }

    override fun doStart() {
        // The target is read once here, and every later onQueueEmpty call measures against it. The
        // same value 36 also serves as the PauseAction argument below.
        target = pathSet.node(moveTrack).position()
        if (hasMask(1)) {
            moveActorToPos(target)
        } else {
            moveToNodeWithTurn()
            if (mood.isTired() && !isHandActive()) {
                addCmd(StretchAction())
            }
            addCmd(PauseAction(moveTrack))
        }
        setSwapLocked(true)
        attachItemToHand2(1, 1, "basket", null, 0f, 1f, Vec2(0f, -45f))
        // The base start runs only after the walk commands are queued and the basket is attached.
        // The rain subscription follows it and is dropped again in doFinish.
        super.doStart()
        eventBus.subscribe("rain", this)
    }

    override fun doFinish() {
        super.doFinish()
        removeItem("basket")
        eventBus.unsubscribe(this)
    }

    fun handleRainEvent(event: EventMessage) {
        if (event.type == "rain") {
            rainStarted = true
            addCmd(RunAnimAction("run"))
        }
    }

    /**
     * Every delivered event is cast to EventMessage before its type is checked.
     */
    override fun onEvent(event: Any) = handleRainEvent(event as EventMessage)

    override fun onStarted() {
        super.onStarted()
        playItemAnimation("basket", "animation", 1f)
    }

    /**
     * For both plucking clips a left turn uses "rotation/0" and a right turn uses none; all other
     * walks defer to the base class.
     */
    override fun rotationAnimFor(walkAnim: String, goingLeft: Boolean): String? {
        return if (walkAnim == animations[0] || walkAnim == animations[1]) {
            if (goingLeft) "rotation/0" else null
        } else {
            super.rotationAnimFor(walkAnim, goingLeft)
        }
    }

    override fun getTimeScale(animationIndex: Int, state: String): Float {
        return if (animations.contains(state)) invScale else super.getTimeScale(
            animationIndex,
            state
        )
    }

    private val animations =
        arrayOf<String>("pluck_the_mushroom/it_seemed", "pluck_the_mushroom/pluck_the_mushroom")
    private var rainStarted = false
    private var target = Vec2(0f, 0f)
    /**
     * This is computed once at construction, so later changes to speedScale do not reach the
     * plucking clips' time scale.
     */
    private val invScale = 1 / speedScale

    private val moveTrack = 36

    companion object
}
