/*
 * Makes grandpa wander through one of two randomly chosen node sets. Each time the queue empties,
 * it queues a PauseAction over points and two to four random mini-scene animations. It sometimes
 * adds a sweat animation before and after them when the mood is sweating. On every tick,
 * speedFactor is recomputed from the mood level, and it becomes the time scale of those
 * animations. Once elapsedTime exceeds 90, or on rain, the queue turns to the stop, home and reset
 * sequence.
 */
package app.grandpa

import action.AnimationAction
import action.PauseAction
import action.ResetAction
import action.StopAction
import behavior.Mood
import app.character.TurnableCharacter
import events.EventBus
import stage.Actor
import util.Random

/**
 * wander around in the village
 */
class WanderScene(actor: Actor, private val mood: Mood, flags: Int = 0) : OutdoorHomeScene("grandpa_wander", actor, flags), EventBus.EventListener {
    private var speedFactor = 1f
    /**
     * A separate generator, constructed with 2, used only to pick the special animations;
     * seededRandom handles every other choice.
     */
    private val random = Random(2)
    private lateinit var points: Array<Int>
    private val walkAnims: Array<String> = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/scratch_beard",
        "mini_scene/scratch_head",
        "mini_scene/pluck_a_flower",
        "mini_scene/thinkig_like_steve",
        "mini_scene/sweat"
    )

    init {
        walkSpeed = 0.65f
    }

    override fun onStarted() {
        super.onStarted()
        playUmbrellaAnimation()
    }

    override fun doFinish() {
        super.doFinish()
        eventBus.removeListener(this)
    }

    override fun onQueueEmpty() {
        val elapsedTime = this.elapsedTime
        // Past 90, no more wandering is queued, and this sequence ends the scene.
        if (elapsedTime > 90) {
            addCmd(PauseAction(2))
            addCmd(StopAction())
            addCmd(HomeInState())
            addCmd(ResetAction())
            return
        }

        // points is set in doStart, so this relies on doStart running before onQueueEmpty.
        addCmd(PauseAction(points))

        // The check before the specials and the one after them draw separately, so a sweating
        // grandpa may sweat zero, one or two times per round.
        if (mood.isSweating() && seededRandom.nextFloat() > 0.7f) {
            addCmd(AnimationAction(walkAnims[7]))
        }

        // Picks 2 to 4 specials: the upper bound of nextInt is exclusive.
        val nOfSpecials = seededRandom.nextInt(2, 5)
        repeat (nOfSpecials) {
            // the last animation (sweat) is left out of the random picks
            val specialAnim = walkAnims[random.nextInt(7)]
            addCmd(AnimationAction(specialAnim))
        }

        if (mood.isSweating() && seededRandom.nextFloat() > 0.7f) {
            addCmd(AnimationAction(walkAnims[7]))
        }
    }

    override fun doStart() {
        // Chooses one of two routes. With mask 1 set, the start node is a random member of that
        // route.
        points = if (seededRandom.nextBoolean()) {
            arrayOf(8, 9, 34, 2, 3, 18)
        } else {
            arrayOf(1, 23, 0, 5)
        }
        if (hasMask(1)) {
            setStartPosition(points.random())
        } else {
            startFromHome()
            if (mood.needsPreparation() && !isHandActive()) {
                addCmd(PrepareAction())
            }
        }
        super.doStart()
        eventBus.addListener("rain", this)
    }

    override fun tick(deltaTime: Long) {
        // Example: mood level 0 gives 0.7, and level 1 gives about 0.5. It is set before
        // super.tick so that this frame's animation time scale uses it.
        speedFactor = -0.19999999f * mood.level() + 0.7f
        super.tick(deltaTime)
    }

    override fun onEvent(value: Any) {
        handleRainEvent(value as EventBus.EventMessage)
    }

    fun handleRainEvent(e: EventBus.EventMessage) {
        if (e.type == "rain") {
            // Rain is ignored while grandpa is already heading home or resetting, so the home
            // sequence is not queued a second time.
            if (cmdType in listOf(TurnableCharacter.HomeInState::class, ResetAction::class)) return
            pullOver()
            addCmd(UmbrellaCloseAction())
            addCmd(PauseAction(2))
            addCmd(UmbrellaOpenAction())
            addCmd(StopAction())
            addCmd(HomeInState())
            addCmd(ResetAction())
        }
    }

    override fun rotationAnimFor(walkAnim: String, z: Boolean): String? {
        // Mini-scenes get "rotation/0" only when z is true, and otherwise defer to the base class.
        if (walkAnim in walkAnims && z) {
            return "rotation/0"
        }
        return super.rotationAnimFor(walkAnim, z)
    }

    override fun getTimeScale(track: Int, name: String): Float {
        if (name in walkAnims) return speedFactor
        return super.getTimeScale(track, name)
    }

    companion object
}
