package app.pet.idle

import stage.Actor
import animal.AnimalLevelAction
import animal.AnimalScript
import app.character.BackyardAction
import app.character.PathSet
import app.character.ScriptAction
import app.character.VillageLifePart
import geom.Vec2
import kotlin.math.exp
import kotlin.math.pow
import kotlin.random.Random
import level.LevelInfo.LevelType as CatLevel
import util.DirectionUtils
import debug.LogFlags
import time.Clock
import level.TrailManager

abstract class CatScript(actor: Actor) : AnimalScript("cat", actor, 0, null) {

    companion object {
    }
    private var targetZ = 0f
    private var fallTimer = 0f

    /** Whether the script keeps running once its queue has run dry and nothing more was queued. */
    var isPersistent = false

    /** Whether the script queues its opening commands again each time its queue has run dry. */
    var isLooping = false

    private var disappearOnFinish = true

    /** Whether the cat hides when this script, once under way (startScript), ends. */
    fun setDisappearOnFinish(value: Boolean) {
        disappearOnFinish = value
    }

    val glActor: Actor
        get() = actor

    val trailManager: TrailManager
        get() = village.trailManager

    fun village(): VillageLifePart = village

    fun pathSet(): PathSet = pathSet

    /**
     * The way an animation moves the cat: the distance it covers at the speed given during the
     * first part (0 to 1) of its length.
     */
    protected fun walkRunAngle(animName: String, speed: Float, movingPart: Float): Float =
        speed * spineObject.state.getAnimationDuration(animName) * movingPart

    init {
        // Each script instance gets its own walk speed factor between 0.9 and 1.1.
        walkSpeed = 0.9f + Random.nextFloat() * 0.2f    // 0.9 to 1.1
        scale     = 2.0f
    }

    override fun findLinkedScript(): AnimalScript? = IdleBehavior(actorView)

    override fun findScriptAt(v: Vec2): AnimalScript? = WalkBehavior(actorView, v)

    override fun createAction(): ScriptAction? {
        return when {
            currentLevel == CatLevel.BENCH -> chooseBenchScript()
            currentLevel == CatLevel.TREE  -> {
                val treeScript = TreeScript(this)
                // TreeScript takes precedence; fishing is tried only when the tree is unusable, no
                // tree shake runs, and a 50% roll passes.
                if (treeScript.isUsable()) return treeScript
                val fishingScript = FishingScript(this)
                if (!scriptQueue.isRunning("tree_shake")
                        && Random.nextFloat() < 0.5f
                        && fishingScript.canPlace(this)) fishingScript else null
            }
            currentLevel == CatLevel.BACKYARD -> createBackyardSchedule()
            else -> null
        }
    }

    private fun createBackyardSchedule(): ScriptAction? {
        val backyard = BackyardAction(this)
        backyard.setLevel(CatLevel.BACKYARD)
        // Direction 1 starts from node 11, otherwise node 15.
        backyard.setNode(if (direction == 1)11 else 15)
        // Distance is signed by direction and clears the actor's width by 30, e.g. width 50 gives
        // ±80.
        backyard.setDistance(DirectionUtils.sign(direction) * (30 + glActor.width))
        // Even when placeable, only 20% of checks return the backyard action.
        return if (backyard.canPlace(this) && Random.nextFloat() < 0.2f) backyard else null
    }

    private fun chooseBenchScript(): AnimalLevelAction? {
        val catState = village.villageState()

        // A full bowl during the milk scene is tried first; if unusable, the timed rules below
        // still apply.
        if (scriptQueue.isRunning("milk_bowl") && catState.hasMilk()) {
            val milkBowl = MilkBowlScript(this)
            if (milkBowl.isUsable()) return milkBowl
        }

        return when {
            // The required wait is rerolled on every check, 10..99 seconds since the last bench
            // visit.
            scriptQueue.isRunning("grandma_bench") &&
                    Clock.now() - village.cat().lastBenchTime >
                    Random.nextInt(10, 100) * 1000L ->
                BenchScript(this)

            // An empty bowl is revisited after 30..59 seconds, rerolled each check.
            scriptQueue.isRunning("milk_bowl") && !catState.hasMilk() &&
                    Clock.now() - village.cat().lastBowlTime >
                    Random.nextInt(30, 60) * 1000L ->
                MilkBowlScript(this)

            else -> null
        }
    }

    protected override fun getMoveSpeed(name: String, t: Float): Float = when {
        name.startsWith("walk/tracks") -> 0f

        else -> {
            // The walk speed, the baseline for most actions
            val walk = actorView.baseWalkSpeed() * walkSpeed

            when (name) {
                "run/run_walk" -> {
                    // Smoothstep of t; the cube root makes the blend from run speed to walk speed
                    // front-loaded, e.g. t = 0.5 gives alpha 0.5 and weight about 0.79.
                    val alpha = t * t * (3f - t * 2f)
                    actorView.baseRunSpeed() + (walk - actorView.baseRunSpeed()) * alpha.pow(0.33333334f)
                }

                "run/stop" -> if (t < 0.3f) actorView.baseRunSpeed() else 0f

                // Special cases that deviate from the walk baseline
                "idle/shakes_off" -> if (t > 0.75f) walk else 0f
                "idle/turn_back_and_back" -> if (t > 0.80f) walk else 0f
                "walk/stop" -> if (t < 0.75f) walk else 0f

                else -> super.getMoveSpeed(name, t)
            }
        }
    }

    override fun getMixDuration(cur: String, next: String): Float = when {
        cur == "walk/0"    && next == "walk/turn" -> 0.1f
        cur == "run/0"     && next == "run/turn"  -> 0.1f
        cur.startsWith("idle/") && next == "walk/start" -> 0.3f
        cur == "walk/stop" && next.startsWith("idle/") -> 0.4f
        cur == "walk/0"    && next.startsWith("idle/") -> 0.25f
        cur.startsWith("idle/") && next == "walk/0" -> 0.25f
        // These scene endings switch without blending.
        cur == "scene/grandma_pet/end" -> 0.0f
        cur == "scene/fisher/fishing_busted" -> 0.0f
        else -> super.getMixDuration(cur, next)
    }

    protected override fun onStart() {
        super.onStart()
        // Each script of the cat goes on with the facing the cat has, e.g. a walk after a turn.
        direction = actor.direction
        if (LogFlags.showPivot() || actorView.isPivotVisible()) {
            val skeleton = actorView.skeleton()
            skeleton.setAttachment("pivot", "spot_red")
        }
    }

    protected override fun onFinish() {
        super.onFinish()
        // Clears every post-update handler on the spine object, not only ones this script added.
        spineObject.onPostUpdate.removeAll()
        if (isStarted && disappearOnFinish) actor.isVisible = false
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        val deltaTime = dt * 1e-3f
        // A dry queue that onQueueEmpty left empty starts over, ends the script, or waits.
        if (currentCmd == null && commands.isEmpty()) {
            if (isLooping) doStart() else if (!isPersistent) finish()
            if (!isRunning) return
        }

        // Z eases toward targetZ only while fallTimer is positive.
        if (fallTimer > 0f) {
            fallTimer -= deltaTime
            val current = glActor.getWorldZ()
            // exp(-2·dt) halves the remaining gap in ln2/2 ≈ 0.35 s.
            val drag    = exp(-deltaTime * 2f)   // plant half-life ≈ 0.35 s
            glActor.setWorldZ(targetZ + (current - targetZ) * drag)
        }
    }

    override val speedScale: Float get() = LogFlags.timeScale()

    override fun getAnimAngle(animName: String): Float = when (animName) {
        // Custom calculation for the stop animation
        "walk/stop" -> walkRunAngle(animName, actorView.baseWalkSpeed() * walkSpeed, 0.75f)

        "run/stop" -> walkRunAngle(animName, actorView.baseRunSpeed(), 0.3f)
        else -> super.getAnimAngle(animName)
    }
}
