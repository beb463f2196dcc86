/*
 * Drives a scene animal through its level by queuing commands such as MoveAction and
 * PlayAnimAction with addCmd, and callbacks with addCallback, so entering, wandering, turning and
 * leaving are each planned as a sequence that runs later. think picks at random between walking to
 * a target and turning through one of its level links, or walking to the level edge and then
 * either leaving or turning back. currentLevel selects the LevelInfo that every position
 * calculation reads, and changeLevel updates it from a callback queued after a transition motion.
 * The animation overrides add walk/run blend clips, their speed curve, and zero-length mixes after
 * turns.
 */
package animal

import action.CompleteAction
import action.MoveAction
import action.PlayAnimAction
import action.PlayMotionAction
import action.ResetAction
import action.SceneAction
import app.character.ScriptBase
import app.character.ScriptBase.InertiaMode
import character.LevelAction
import character.Target
import util.DirectionUtils
import math.MathUtil
import level.LevelConfig
import level.LevelInfo
import level.LevelInfo.LevelType
import geom.Vec2
import geom.Vec3
import app.pet.idle.CatScript
import app.pet.idle.Pose
import stage.Actor
import util.MathUtils
import rs.lib.mp.spine.SpineObject
import kotlin.random.Random

abstract class AnimalScript(name: String, actor: Actor, directionSign: Int = 0, level: LevelType? = null) : ScriptBase(name, actor, directionSign) {
    /**
     * Stays UNDEF until a level is passed in or changeLevel runs; while it is UNDEF, currentAction
     * returns null.
     */
    var currentLevel = LevelType.UNDEF

    init {
        if (level != null) currentLevel = level
    }

    /**
     * Looked up on every access, so it follows each currentLevel change made by changeLevel.
     */
    val levelInfo: LevelInfo
        get() = levels.getLevel(currentLevel)

    private val spine: SpineObject
        get() = spineObject

    fun getLinkedScript(): AnimalScript? {
        return findLinkedScript()
    }


    /**
     * Subclass hook; the base returns null, so getLinkedScript yields no link.
     */
    protected open fun findLinkedScript(): AnimalScript? {
        return null
    }

    /**
     * Subclass hook read by walkTo(Vec2); the base finds no script at any point.
     */
    protected open fun findScriptAt(p: Vec2): AnimalScript? {
        return null
    }

    private fun walkTo(p: Vec2) {
        var linked = findScriptAt(p)
        // When another script stands at p, walkAhead is called with it and no move is queued;
        // otherwise a single MoveAction to p is queued.
        if (linked != null) {
            walkAhead(linked)
            return
        }
        addCmd(MoveAction(p))
    }

    private fun moveIntoViewport() {
        /*
            / -
           /
        ----
          / |
         /  |
         */
        val levelEdgeX = levelInfo.getEdgeX(2)
        val levelZ = levelInfo.z
        // The first move goes to the level's edge x at the level's own depth; the run clip then
        // plays for the rest of the path out of view.
        addCmd(MoveAction(Vec2(levelEdgeX, levelZ)))
        addCmd(PlayAnimAction("run"))

        val offViewX = actorView.getCenterXOffViewport(direction, levelZ)
        val viewEdgeX = LevelConfig.edgeX()
        // The far depth lies 300 units beyond the level depth, for example 1300 for a level at z
        // 1000, and gives the second point of the off-view line.
        val farZ = levelInfo.z + 300
        val farOffViewX = actorView.getCenterXOffViewport(direction, farZ)
        // If the off-view x at the far depth is still short of the view edge, the path ends where
        // the two lines cross. A null crossing is treated as impossible and throws. Otherwise the
        // actor moves to the view edge at the far depth and then sideways to the off-view x there.
        if (farOffViewX < viewEdgeX) {
            val crossing = MathUtil.intersect(levelZ, levelEdgeX, viewEdgeX, farZ, offViewX, farOffViewX)
                    ?: throw IllegalStateException("these lines must intersect")
            addCmd(MoveAction(Vec2(crossing.first, crossing.second)))
        } else {
            addCmd(MoveAction(Vec2(viewEdgeX, farZ)))
            addCmd(MoveAction(Vec2(actorView.getCenterXOffViewport(direction, farZ), farZ)))
        }
    }

    /**
     * Builds a return path for script and inserts it ahead of that script's queued commands.
     */
    private fun planRunBack(script: AnimalScript) {
        val commands = mutableListOf<SceneAction>()
        val final = DirectionUtils.sign(script.direction)
        // The run starts at the level bound matching the facing: bounds.min when direction is 1,
        // else bounds.max.
        val runStartX = if (script.direction == 1) {
            script.levelInfo.bounds.min
        } else {
            script.levelInfo.bounds.max
        }
        val finalX = script.actorView.getCenterXOffViewport(script.direction)
        val finalZ = script.actor.worldZ
        val currentX = script.actor.worldX
        // A run is added only when the off-view point lies beyond runStartX in the facing sign,
        // and it is preceded by a move to runStartX if the actor has not reached it yet. Example
        // with sign +1, runStartX 100, finalX 900 and x 50: both products are positive, so the
        // path is move to 100, run, then move to 900.
        if ((finalX - runStartX) * final > 0) {
            if ((runStartX - currentX) * final > 0) {
                commands.add(MoveAction(Vec2(runStartX, finalZ)))
            }
            commands.add(PlayAnimAction("run"))
        }
        commands.add(MoveAction(Vec2(finalX, finalZ)))
        // Inserting at index 0 makes these moves run before anything already queued on script.
        script.commands.addAll(0, commands)
    }

    fun enter() {
        // Starts 200 units short of the entry x, on the side the animal comes from, using
        // walkTo(Float, Float), which places the actor at the screen edge. Inside the callback,
        // actor.worldX is read when the callback runs, so the extra 100-unit offscreen walk starts
        // from wherever the actor is then.
        walkTo(levelInfo.getEntryX(direction) - DirectionUtils.sign(direction) * 200f, levelInfo.z)
        addCallback {
            addCmd(PlayAnimAction("walk"))
            val command = MoveAction(Vec2(actor.worldX + DirectionUtils.sign(direction) * 100f, actor.worldZ))
            command.setAllowOffscreen(true)
            addCmd(command)
        }
    }

    /**
     * Subclasses veto level changes here; findTargets keeps a link only when this returns true for
     * the current level and its neighbour.
     */
    open fun canTransition(from: LevelType, to: LevelType) = true


    private fun walkToStage() {
        // stageR lies 450 units below stageL, which is the view edge x itself.
        val stageR = LevelConfig.edgeX() - 450f
        val stageL = LevelConfig.edgeX()
        val onStageDirection = DirectionUtils.opposite(direction)

        /*
           \
          *--------\---
          |         \
         */
        val bottomY = 1150f
        val topY = 1400f

        val bottomX = actorView.getCenterXOffViewport(onStageDirection, bottomY)
        // Nothing is queued when the off-view x at depth 1150 does not lie past stageR.
        if (bottomX > stageR) {
            addCmd(PlayAnimAction("run"))
            val entryX = actorView.getCenterXOffViewport(onStageDirection, topY)
            // If the off-view x at depth 1400 falls short of stageL, the actor is placed at the
            // crossing of the off-view line and the stage edge line. Otherwise it starts off view
            // at depth 1400 and first moves to stageL.
            if (entryX < stageL) {
                val crossing = MathUtil.intersect(
                    bottomY, stageR, stageL, topY,
                    bottomX, entryX) ?: throw IllegalStateException("these lines must intersect")
                actor.worldX = crossing.first
                actor.worldZ = crossing.second
            } else {
                actor.worldX = actorView.getCenterXOffViewport(onStageDirection, topY)
                actor.worldZ = topY
                addCmd(MoveAction(Vec2(stageL, topY)))
            }
            // Both branches end with a move to stageR at depth 1150, after which the gait switches
            // back to walk.
            addCmd(MoveAction(Vec2(stageR, bottomY)))
            addCmd(PlayAnimAction("walk"))
        }
    }

    /**
     * Returns null while no level is set; otherwise it returns whatever the subclass's
     * createAction builds, which is null in the base.
     */
    fun currentAction(): LevelAction? {
        if (currentLevel == LevelType.UNDEF) {
            return null
        }
        return createAction()
    }

    protected open fun createAction(): LevelAction? {
        return null
    }

    protected fun computeDuration(text: String, playTimes: Float, speedKoef: Float): Float {
        // Half of playTimes counts poses, and each pose lasts the clip length scaled by
        // trackSpeed, plus 0.5. The total is then multiplied by speedKoef and stretched by 1.35
        // under inertia. Example: playTimes 4, clip length 1.0 at speed 1, koef 1 and INERTIA give
        // 2 × 1.5 × 1 × 1.35 = 4.05.
        val poses = playTimes * 0.5f
        val single = spine.state.getAnimationDuration(text) * trackSpeed(0, text)
        // A near-zero length means spine found no clip under that name, so the check fails at once
        // instead of returning a zero duration.
        check(single > 1.0E-6f) { "probably animation $text not found" }

        val raw = poses * (single + 0.5f) * speedKoef
        return raw * when (inertia) {
            InertiaMode.INERTIA -> 1.35f
            InertiaMode.NO_INERTIA -> 1f
        }
    }

    /** Animals walk straight on in every direction. */
    override fun walkAnimFor(angle: Float, z: Boolean): String = "${getBaseAnim()}/0"

    /** Animals turn round with their gait's turn animation, then face the other way. */
    override fun turnAround(then: () -> Unit) {
        val entry = playAnimationDefault(0, "${getBaseAnim()}/turn", false)
        val turn = {
            changeDirection(DirectionUtils.opposite(direction))
            then()
        }
        // With no track entry the direction flips at once; otherwise it flips when the clip
        // completes. Either way, then runs after the flip.
        if (entry == null) turn() else entry.runOnComplete(turn)
    }

    /** The angle of the animation at its start; animals count the start and end of their walks here. */
    protected open fun getAnimAngle(animName: String): Float = getAnimAngle(animName, 0f, 1f).toFloat()

    protected open fun walkTo(point: Float, z: Float) {
        // On BENCH with direction 1, the stage entry path replaces this one.
        if (currentLevel == LevelType.BENCH && direction == 1) {
            walkToStage()
            return
        }
        val onStageDirection = DirectionUtils.opposite(direction)
        // The actor is put at the screen edge opposite its direction, at depth z. A point behind
        // it, with negative distance, queues nothing.
        actor.worldZ = z
        actor.setScreenX(village.getScreenEdgeX(onStageDirection) - DirectionUtils.sign(direction) * actor.screenWidth / 2)
        val distance = (point - actor.worldX) * DirectionUtils.sign(direction)
        if (distance < 0) {
            return
        }
        // The offscreen run is queued only while the actor is outside the level bounds.
        if (actor.worldX < levelInfo.bounds.min || actor.worldX > levelInfo.bounds.max) {
            // Example: a distance of 60 is below 100, so the actor is moved back to 100 units
            // short of point and the run still covers 100.
            if (distance < WALK_RUN_TRANSITION_DISTANCE) {
                actor.worldX = point - DirectionUtils.sign(direction) * 100f
            }
            addCmd(PlayAnimAction("run"))
            val command = MoveAction(Vec2(point, z))
            command.setAllowOffscreen(true)
            addCmd(command)
        }
    }

    fun changeLevel(id: LevelType) {
        currentLevel = id
    }

    open fun walkToTarget() {
        // Direction 2 on the bench leaves through moveIntoViewport. Otherwise the return path is
        // planned in a callback, so it reads positions when the callback fires.
        if (direction == 2 && currentLevel == LevelType.BENCH) {
            moveIntoViewport()
            return
        }
        addCallback { planRunBack(this) }
    }

    fun pickTarget(): Target? {
        val targetMap = findTargets()
        if (targetMap.isEmpty()) {
            return null
        }
        // Draws uniformly among link directions, so a target reachable by two directions is twice
        // as likely to be picked.
        return targetMap.getValue(targetMap.keys.elementAt(Random.nextInt(targetMap.size)))
    }

    fun findTargets(): MutableMap<Int, Target> {
        // Keys are link directions, so a later target with the same direction replaces an earlier
        // one. Insertion order is kept for pickTarget's index.
        val targets = LinkedHashMap<Int, Target>()
        for (target in levelInfo.targets) {
            // Skips targets behind the actor, where the target x minus the actor x has the
            // opposite sign to the facing.
            if (DirectionUtils.sign(direction) * (Target.positionX(this, target) - actor.worldX) < 0) {
                continue
            }
            for (linkInfo in target.links) {
                var linkDirection = linkInfo.direction
                // Only vertical links that accept their own direction are candidates.
                if (!DirectionUtils.isVertical(linkDirection) || !linkInfo.accepts(linkDirection)) {
                    continue
                }
                if (canTransition(currentLevel, currentLevel.getNeighbor(linkDirection))) {
                    targets[linkDirection] = target
                }
            }
        }
        return targets
    }

    protected fun exitStage() {
        // Runs 100 units forward and 25 deeper, then walks on. Both targets use the actor's
        // position when they are queued, so the walk ends 400 units from that spot. setFinal marks
        // the last move.
        val finalZ = actor.worldZ + 25
        val finalVal = actor.worldX + 100 * DirectionUtils.sign(actor.direction)
        addCmd(PlayAnimAction("run"))
        val command = MoveAction(Vec2(finalVal, finalZ))
        command.setAllowOffscreen(true)
        addCmd(command)
        addCmd(PlayAnimAction("walk"))
        val command2 = MoveAction(Vec2(actor.worldX + 400 * DirectionUtils.sign(actor.direction), finalZ))
        command2.setAllowOffscreen(true)
        command2.setFinal(true)
        addCmd(command2)
    }

    protected fun think() {
        // Half the time it tries a target: walk to it, then turn through one of its link
        // directions. Otherwise it walks to the level edge; 70% of the time it then leaves and
        // resets, and otherwise it queues a turn back.
        if (Random.nextFloat() < 0.5f) {
            val target = pickTarget()
            if (target != null) {
                walkTo(target.getPosition(this))
                // findTargets is called again, and filtering by identity recovers each direction
                // that maps to the chosen target.
                playTurn(MathUtils.randomItem(findTargets().filterValues { it === target }.keys.toList()))
                return
            }
        }
        walkTo(Vec2(levelInfo.getEdgeX(direction), actor.worldZ))
        if (Random.nextFloat() < 0.7f) {
            walkToTarget()
            addCmd(ResetAction())
            return
        }
        addCmd(TurnTrack(DirectionUtils.opposite(direction)))
    }

    /**
     * Plays the gait's turn clip on track 0 and eases velocity toward zero on each update. When
     * the clip completes, it flips direction and sets the x velocity from speedLimit, scaled by
     * walkSpeed when walking.
     */
    inner class TurnTrack(private val targetDirection: Int) : SceneAction() {
        var reverse: Boolean = false
        private val myName = "turn(${DirectionUtils.nameOf(targetDirection)})"
        private fun turnAnimName(): String {
            return if (reverse) "turn_in_place" else "turn"
        }

        init {
            // Only directions 1 and 2 are accepted.
            require(targetDirection in listOf(1, 2))
        }

        override fun getName(): String {
            return myName
        }

        override fun update(dt: Float) {
            approachVelocity(Vec3(0f), 4f, dt)
            val track = checkNotNull(tracks[0])
            if (track.isComplete) {
                changeDirection(DirectionUtils.opposite(direction))
                // All three components are cleared first, so no leftover y or z motion survives
                // the turn.
                velocity.data()[0] = 0f
                velocity.data()[1] = 0f
                velocity.data()[2] = 0f
                velocity.data()[0] = speedLimit * DirectionUtils.sign(direction) / approachRadius
                if (getBaseAnim() == "walk") {
                    velocity.data()[0] *= walkSpeed
                }
                finish()
            }
        }

        override fun start() {
            actor.isVisible = true
            // Already facing the target, so the action finishes without any animation.
            if (targetDirection == direction) {
                finish()
                return
            }
            var animationName = "${getBaseAnim()}/${turnAnimName()}"
            // If the clip is missing, walkAnimation is called and the name is rebuilt, since
            // getBaseAnim may then return a different gait.
            if (!spine.state.hasAnimation(animationName)) {
                walkAnimation()
                animationName = "${getBaseAnim()}/${turnAnimName()}"
            }

            playAnimationDefault(0, animationName, false)
        }

    }

    protected fun onArrived() {
        val stageZ = village.levelMap.stageLevel.z
        // Acts only within 20 units of the stage level's depth. There it cancels the current
        // event, drops queued commands and queues the exit path before switching the state to
        // CompleteAction.
        if (actor.worldZ > stageZ - 20 && actor.worldZ < stageZ + 20) {
            val linked = currentEvent
            linked?.cancel()
            clearCommands()
            if (this is CatScript) {
                village.catActor.pose = Pose.STAND
            }
            exitStage()
            setCurrentState(CompleteAction())
        }
    }

    fun playTurn(targetDirection: Int) {
        // 3 moves to nextLevel and 4 to prevLevel through that level's transition motion; any
        // other value throws. currentLevel changes only in the queued callback, so levelInfo keeps
        // reading the old level until then.
        when (targetDirection) {
            3 -> {
                val level = levelInfo.nextLevel
                val surface = checkNotNull(levelInfo.nextTransition)
                addCmd(PlayMotionAction(surface.actorName, "motion", level.z, surface.animName))
                addCallback { changeLevel(level.id) }
            }
            4 -> {
                val level = levelInfo.prevLevel
                val surface = checkNotNull(levelInfo.prevTransition)
                addCmd(PlayMotionAction(surface.actorName, "motion", level.z, surface.animName))
                addCallback { changeLevel(level.id) }
            }
            else -> {
                throw IllegalStateException("Unexpected direction=$targetDirection")
            }
        }
    }

    override fun getMoveSpeed(animName: String, time: Float): Float {
        val walk = actorView.baseSpeed * walkSpeed
        // smoothstep between walking and running speed
        return when (animName) {
            "run/walk_run" -> {
                val from = walk
                val to = actorView.runSpeed
                // time is the clip progress from 0 to 1, and 3t² − 2t³ eases speed between walk
                // and run. Example: t = 0.5 gives 0.5, so the speed is midway.
                from + (to - from) * (time * time * (3 - 2 * time))
            }
            "run/run_walk" -> {
                val from = actorView.runSpeed
                val to = walk
                from + (to - from) * (time * time * (3 - 2 * time))
            }
            else -> super.getMoveSpeed(animName, time)
        }
    }


    override fun getTransitionAnims(from: String, to: String): Array<String>? {
        val fromAngle = getAnimAngle(from)
        val toAngle = getAnimAngle(to)
        // No turn clip is inserted when both angles are nonzero and within 90 degrees; a zero
        // angle on either side yields the turn clip.
        if (fromAngle != 0f && toAngle != 0f && Math.abs(fromAngle - toAngle) < 90) {
            return null
        }
        return arrayOf("${getBaseAnim()}/turn")
    }

    override fun buildAnimNames(from: String, to: String): Array<String>? {
        // Walk and run, whether named /0 or /default, map straight to the single blend clip
        // run/walk_run or run/run_walk; every other pair goes to the base.
        var next = to
        if (from == "walk/0") {
            if (next == "run/default" || next == "run/0") {
                next = "run/walk_run"
                return arrayOf(next)
            } else {
                return super.buildAnimNames(from, to)
            }
        } else if (from == "run/0") {
            if (next == "walk/0" || next == "walk/default") {
                next = "run/run_walk"
                return arrayOf(next)
            } else {
                return super.buildAnimNames(from, to)
            }
        } else if (from == "run/default") {
            if (next == "walk/0" || next == "walk/default") {
                next = "run/run_walk"
                return arrayOf(next)
            } else {
                return super.buildAnimNames(from, to)
            }
        } else if (from == "walk/default") {
            if (next == "run/default" || next == "run/0") {
                next = "run/walk_run"
                return arrayOf(next)
            } else {
                return super.buildAnimNames(from, to)
            }
        } else {
            return super.buildAnimNames(from, to)
        }
    }

    override fun getWalkRunAnims(): Set<String> {
        var walkRunAnims = super.getWalkRunAnims()
        // Adds the two blend clips so they count as walk/run animations.
        return walkRunAnims + setOf("run/walk_run", "run/run_walk")
    }



    override fun getMixDuration(from: String, to: String): Float {
        val fromName = from.substringAfterLast("/")
        // Clips whose last name part contains turn, and every walk/transition clip, mix in zero
        // time.
        if (fromName.contains("turn")) {
            return 0f
        }
        if (from.startsWith("walk/transition/")) {
            return 0f
        }
        return super.getMixDuration(from, to)
    }

    companion object {
        /**
         * Distance below which walkTo moves the start back to a full 100 units.
         */
        private const val WALK_RUN_TRANSITION_DISTANCE = 100
    }

    /** The same as currentAction(): what the animal would do at a spot of its level now. */
    val currentAction: LevelAction?
        get() = currentAction()
}
