/*
 * Drives a grandpa character through a swimming routine, either as himself or in a duck variant
 * chosen by isDuckMode. doStart places him and queues the trip from home to the water, then
 * onQueueEmpty queues a whole swim session that ends with the walk home. Each step is an inner
 * SceneAction that plays a Spine clip and finishes when that clip ends or a target x is passed.
 * The swim states share targetX and velocityX, which each start overwrites, and use two splash
 * actors created in onStarted and disposed in doFinish. A "rain" event rebuilds the queue so he
 * leaves the water early.
 */
package app.grandpa

import app.character.ScriptBase
import app.character.TurnableCharacter
import behavior.Mood
import events.EventBus
import geom.Vec2
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import stage.Actor
import action.CompleteAction
import action.MoveAction
import action.ResetAction
import action.RunAnimAction
import action.SceneAction
import action.StopAction
import script.TimedAction
import action.WaitCmd
import sound.Sound
import threading.ThreadUtil
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlin.reflect.KClass

/**
 * mood sets how long the session runs and which hurry branch doStart takes; index is passed to the
 * base unchanged.
 */
class GrandpaSwimming(actor: Actor, private val isDuckMode: Boolean, private val mood: Mood, index: Int = 0) :
    BaseDuckGrandpa("grandpa_swimming", actor, index),
    EventBus.EventListener {
    companion object {
        // Commands that rain interrupts by sending grandpa back ashore
        private val stateClasses: Array<KClass<out SceneAction>> = arrayOf(
            JumpState::class,
            SurfaceState::class,
            SwimState::class,
            DiveState::class,
            TryWaterState::class,
            ComeAshoreState::class,
            HomeRunOutState::class,
            DuckSetModeRunState::class,
            DuckSetModeWalkState::class,
            DuckComeAshoreState::class,
            DuckSwimState::class,
            DuckFlipState::class,
            DuckSlideState::class,
            DuckSitBackState::class,
            DuckQuackState::class
        )

    }

    /**
     * Destination x of the current swim, slide or sit-back state; each such state's start
     * recomputes it from path node 18 plus its offset.
     */
    private var targetX = 0f
    /**
     * Only its sign is used: positive means the state moves toward larger x and finishes once
     * worldX reaches targetX, and negative means the reverse.
     */
    private var velocityX = 0f
    /**
     * Null until a DuckSetMode state sets it; while set, it replaces the base walk clip and
     * selects the speed rule in getMoveSpeed.
     */
    private var animationName: String? = null
    private lateinit var splashActor: Actor
    private lateinit var splashLoopActor: Actor
    private lateinit var splashSound: Sound
    /**
     * Time scale for the swimming clips in getTimeScale, set in init to the reciprocal of
     * speedScale.
     */
    private var duckSpeed = 0f

    /**
     * Looked up from the actor on every access, so it needs splashActor, which onStarted assigns;
     * the same holds for splashLoop.
     */
    private val splash: SpineObject
        private get() = splashActor.getSpineObject()

    private val splashLoop: SpineObject
        private get() = splashLoopActor.getSpineObject()

    /**
     * Both splash actors must exist before any state touches them, because the surface, swim, dive
     * and jump states reach them through the lateinit fields.
     */
    override fun onStarted() {
        super.onStarted()
        splashActor = createSpineActor("water_pluh", "animation", 0.78124994f)
        splashLoopActor = createSpineActor("water_splash", "animation", 0.23437499f)
        splashActor.setName("splash")
        splashLoopActor.setName("splash_loop")
    }

    /**
     * In duck mode both names of the pair are fixed whatever mode is passed; otherwise the base
     * decides.
     */
    override fun getHomeInAnimation(mode: Int): Pair<String, String> {
        if (isDuckMode) return Pair("duck/home_in", "open_home_in")
        return super.getHomeInAnimation(mode)
    }

    override fun getHomeOutAnimation(isFinal: Boolean): Pair<String, String> {
        if (isDuckMode) return Pair("duck/home_out", "open_home_out")
        return super.getHomeOutAnimation(isFinal)
    }

    /**
     * Rain is ignored while grandpa is already climbing out. Otherwise the queue is cleared and
     * rebuilt: an interrupted jump or water test is queued again, then a swim back to shore if he
     * was waiting or in a swim state, and finally the walk to node 2 and home-in. Replacing the
     * current state with CompleteAction ends the interrupted command.
     */
    fun onRainEvent(e: EventBus.EventMessage) {
        if (e.type() == "rain") {
            if (!listOf(ComeAshoreState::class, DuckComeAshoreState::class).contains(cmdType)) {
                clearQueue()
                addCmd(RunAnimAction("walk"))

                // Read after clearQueue, so it still names the command that was running when the
                // rain arrived.
                val interrupted: KClass<*>? = cmdType
                if (interrupted == JumpState::class) {
                    addCmd(JumpState())
                } else if (interrupted == TryWaterState::class) {
                    addCmd(TryWaterState())
                }
                // WaitCmd is included because this class queues waits between swim states. The
                // water test, the run out of home and the two mode switches happen on land, so
                // they skip the swim back.
                if (listOf(WaitCmd::class).contains(cmdType) || stateClasses.contains(cmdType) && !listOf(
                        TryWaterState::class,
                        HomeRunOutState::class,
                        DuckSetModeRunState::class,
                        DuckSetModeWalkState::class
                    )
                        .contains(cmdType)
                ) {
                    // DuckFlipState(0) turns the duck to direction 1 before it swims to node 18
                    // plus 90 and climbs out.
                    if (isDuckMode) {
                        addCmd(DuckFlipState(0))
                        addCmd(DuckSwimState(90))
                        addCmd(DuckComeAshoreState())
                    } else {
                        // A wait or a dive leaves him under water, so he surfaces first, and
                        // SurfaceState(0) also faces him to direction 1. If he faces direction 2
                        // he dives and surfaces to turn around. Otherwise he swims on as he is.
                        if (cmdType == DiveState::class || cmdType == WaitCmd::class) {
                            addCmd(SurfaceState(0))
                        } else if (direction == 2) {
                            addCmd(DiveState())
                            addCmd(SurfaceState(0))
                        }
                        addCmd(SwimState(140))
                        val duration = 500
                        addCmd(IdleSwimState(duration))
                        addCmd(ComeAshoreState())
                    }
                }
                // Both the rain path and onQueueEmpty end the same way: move to node 2, stop, home
                // in, reset.
                addCmd(MoveAction(2, MoveAction.MoveMode.MOVE))
                addCmd(StopAction())
                addCmd(HomeInState())
                addCmd(ResetAction())
                setCurrentState(CompleteAction())
            }
        }
    }

    /**
     * The quack clip moves at a fixed 0.1; any other clip that does not match animationName falls
     * back to the base speed.
     */
    override fun getMoveSpeed(trackName: String, progress: Float): Float {
        return when (trackName) {
            "duck/krya_krya" -> 0.1f
            // The current mode clip moves at the run velocity, or at the walk velocity scaled by
            // walkSpeed.
            animationName -> if (trackName.contains("run")) actorView.getRunVelocity() else walkSpeed * actorView.getWalkVelocity()
            else -> super.getMoveSpeed(trackName, progress)
        }
    }

    /**
     * Crossfade time into the next clip, where 0 makes a hard cut. The next-name rules are checked
     * first, so swim to idle gets 0.5 only because "swimming/idle" has no rule of its own, and any
     * clip whose name contains home_out cuts instantly.
     */
    override fun getMixDuration(currentName: String, nextName: String): Float {
        if (nextName == "swimming/float") return 0f
        if (nextName == "swimming/swim_start") return 0.2f
        if (nextName == "swimming/swim") return 0f
        if (nextName == "swimming/run") return 0.3f
        if (currentName == "swimming/swim" && nextName == "swimming/idle") return 0.5f
        if (nextName == "duck/swimming_idle2") return 0.8f
        if (nextName.contains("home_out")) return 0f
        return super.getMixDuration(currentName, nextName)
    }

    /**
     * Ends the rain subscription made in doStart and disposes the two splash actors created in
     * onStarted.
     */
    override fun doFinish() {
        super.doFinish()
        scriptQueue.unsubscribe(this)
        splashActor.dispose()
        splashLoopActor.dispose()
    }

    /**
     * Duck mode always opens with state 0.
     */
    override fun pickOpenState(): Int {
        if (isDuckMode) return 0
        return super.pickOpenState()
    }

    /**
     * Builds one whole swim session once the queue runs dry: jump in, a number of laps set by mood
     * energy, come ashore, walk to node 2 and go home.
     */
    override fun onQueueEmpty() {
        addCmd(JumpState())
        val laps: Int
        var duration: Int


        // roundToInt rounds halves up, so energy 0.5 gives 2.5 and then 3 laps. Energy 0.05 gives
        // 0.25, which rounds to 0 and is raised to the minimum of 1.
        laps = (mood.energy() * 5f).roundToInt().coerceAtLeast(1)
        // Exclusive upper bound for the duck's sit-back waits: calmness 0.5 gives 4500 + 6000 =
        // 10500, so each wait is drawn from 4000 up to 10499.
        duration = (mood.calmness() * 9000).toInt()
        duration += 6000

        // Duck lap: swim to node 18 plus 350, slide or sit back and wait, maybe quack, then turn
        // to direction 1. Every lap but the last swims to 450, rests again and turns back to
        // direction 2. The last lap swims to 350 and slides toward 90 before the climb out.
        for (k in 0 until laps) {
            if (isDuckMode) {
                addCmd(DuckSwimState(350))
                if (randomizer.nextBoolean()) {
                    addCmd(DuckSlideState(750))
                } else {
                    addCmd(DuckSitBackState(750))
                    addCmd(
                        WaitCmd(
                            randomizer.nextInt(4000, duration)
                        )
                    )
                }
                if (randomizer.nextBoolean()) {
                    addCmd(DuckQuackState())
                }
                addCmd(DuckFlipState(0))
                // k runs from 0 to laps - 1, so a one-lap session goes straight to the final swim
                // and slide.
                if (k < laps - 1) {
                    addCmd(DuckSwimState(450))
                    if (randomizer.nextBoolean()) {
                        addCmd(DuckSlideState(200))
                    } else {
                        addCmd(DuckSitBackState(200))
                        addCmd(
                            WaitCmd(
                                randomizer.nextInt(4000, duration)
                            )
                        )
                    }
                    addCmd(DuckFlipState(1))
                } else {
                    addCmd(DuckSwimState(350))
                    addCmd(DuckSlideState(90))
                }
            } else {
                // Human lap: wait under water, surface facing direction 2, tread water, swim to
                // node 18 plus 550 and dive. Then wait, surface facing direction 1, tread water,
                // swim to 120 and dive again, so each lap ends under water.
                addCmd(
                    WaitCmd(
                        randomizer.nextInt(3000, 5000)
                    )
                )
                addCmd(SurfaceState(1))
                addCmd(
                    IdleSwimState(
                        randomizer.nextInt(1000, 5000)
                    )
                )
                addCmd(SwimState(550))
                addCmd(DiveState())
                addCmd(
                    WaitCmd(
                        randomizer.nextInt(3000, 5000)
                    )
                )
                addCmd(SurfaceState(0))
                addCmd(
                    IdleSwimState(
                        randomizer.nextInt(1000, 5000)
                    )
                )
                addCmd(SwimState(120))
                addCmd(DiveState())
            }
        }
        // Duck laps end afloat after the slide, so the duck climbs out directly. A human lap ends
        // under water, so he waits 500 and surfaces before coming ashore.
        if (isDuckMode) {
            addCmd(DuckComeAshoreState())
        } else {
            addCmd(WaitCmd(500))
            addCmd(SurfaceState(0))
            addCmd(ComeAshoreState())
        }
        addCmd(MoveAction(2, MoveAction.MoveMode.MOVE))
        addCmd(StopAction())
        addCmd(HomeInState())
        addCmd(ResetAction())
    }

    /**
     * Places grandpa, hidden, at node 2 (its x, and its z plus 2), loads the splash sound that the
     * jump plays, and queues the way to the water. All of this happens before super.doStart(), and
     * the rain subscription is made after it.
     */
    override fun doStart() {
        val pos = pathSet.getNode(2).position
        actor.setWorldX(pos.getValue()[0])
        actor.setWorldZ(pos.getValue()[1] + 2)
        actor.setVisible(false)
        splashSound = village.getSoundManager().loadSound("village/village_splash.ogg")
        // With mask 1 set he starts already at node 18, offset (0, 40), facing direction 2, and
        // every branch below skips its walk from home.
        if (hasMask(1)) {
            moveToNodeOffset(18, 0f, 40f)
            direction = 2
        }
        // In a hurry, the duck switches to run mode for the trip and back to walk mode at the
        // water. The human runs out of home through SpawnState and HomeRunOutState and switches to
        // the walk clip without testing the water. When calm, the duck walks; the human may
        // stretch, walks to offset (50, 40) and tests the water first.
        if (mood.isInHurry()) {
            if (isDuckMode) {
                if (!hasMask(1)) {
                    enterHomeIn()
                    addCmd(DuckSetModeRunState())
                    val run = MoveAction(18, MoveAction.MoveMode.MOVE_OFFSET)
                    run.setOffset(Vec2(0f, 40f))
                    addCmd(run)
                }
                addCmd(DuckSetModeWalkState())
            } else {
                if (!hasMask(1)) {
                    addCmd(StopAction())
                    addCmd(SpawnState())
                    addCmd(HomeRunOutState())
                    addCmd(RunAnimAction("run"))
                    val run = MoveAction(18, MoveAction.MoveMode.MOVE_OFFSET)
                    run.setOffset(Vec2(0f, 40f))
                    addCmd(run)
                }
                addCmd(RunAnimAction("walk"))
            }
        } else {
            if (isDuckMode) {
                if (!hasMask(1)) {
                    enterHomeIn()
                    addCmd(DuckSetModeWalkState())
                    val run = MoveAction(18, MoveAction.MoveMode.MOVE_OFFSET)
                    run.setOffset(Vec2(0f, 40f))
                    addCmd(run)
                }
                addCmd(DuckSetModeWalkState())
            } else {
                if (!hasMask(1)) {
                    enterHomeIn()
                    if (mood.wantsStretch() && !isHandActive()) {
                        addCmd(StretchAction())
                    }
                    addCmd(RunAnimAction("walk"))
                    val run = MoveAction(18, MoveAction.MoveMode.MOVE_OFFSET)
                    run.setOffset(Vec2(50f, 40f))
                    addCmd(run)
                }
                addCmd(TryWaterState())
            }
        }
        super.doStart()
        scriptQueue.subscribe("rain", this)
    }

    /**
     * Forwards every event to onRainEvent, which acts only on messages whose type is "rain"; the
     * cast expects an EventBus.EventMessage.
     */
    override fun onEvent(e: Any) {
        onRainEvent(e as EventBus.EventMessage)
    }

    /**
     * Once a DuckSetMode state has set animationName, every walk or run request gets that clip
     * whatever the scale or transition.
     */
    override fun walkAnimFor(scale: Float, isTransition: Boolean): String {
        val name = animationName
        if (name != null) return name
        return super.walkAnimFor(scale, isTransition)
    }

    /**
     * The duck swim clips and the human swim clip play at duckSpeed, the reciprocal of speedScale,
     * instead of the base scale; with speedScale 2 they play at 0.5.
     */
    override fun getTimeScale(trackIndex: Int, animationName: String): Float {
        when (animationName) {
            "duck/swimming",
            "duck/swimming_idle",
            "swimming/swim",
            "duck/swimming_idle2" -> return duckSpeed
            else -> return super.getTimeScale(trackIndex, animationName)
        }
    }

    inner class DuckQuackState : SceneAction() {
        private val name = "duckQuack"

        override fun getName() = name

        /**
         * playbackSpeed drops to 0.2 only for this advance and is restored afterwards, so the
         * quack runs slowly without changing the speed other states see.
         */
        override fun update(deltaTime: Float) {
            val timeScale = playbackSpeed
            playbackSpeed = 0.2f
            advance(0, deltaTime)
            playbackSpeed = timeScale
        }

        override fun start() {
            playAnimationDefault(0, "duck/krya_krya", false)
        }
    }

    /**
     * Turns the duck around. If it already faces the requested direction it finishes at once.
     * Otherwise it sets the new direction and plays the rotation clip twice, the second time with
     * no mix, before finishing.
     */
    inner class DuckFlipState (
        /**
         * 1 turns the duck to direction 2, any other value to direction 1
         */
        private val direction: Int) : SceneAction() {

        private val name = "duckFlip"

        /**
         * Called from the first rotation clip's completion callback; the second clip's completion
         * in turn calls finishFlip.
         */
        private fun playRotation(r: GrandpaSwimming, self: DuckFlipState) {
            val t = r.playAnimationDefault(0, "duck/rotation", false, false, true)
            t?.setMixDuration(0f)
            t?.runOnComplete{finishFlip(r, self)}
        }

        /**
         * Finishing is posted to the landscape view's thread rather than done inside the Spine
         * completion callback.
         */
        private fun finishFlip(r: GrandpaSwimming, self: DuckFlipState) {
            r.landscapeView.getThread().post { self.completeFlip(self) }
        }

        private fun completeFlip(self: DuckFlipState) {
            self.finish()
        }

        /**
         * Keeps calling moveToPoint with a zero vector while the rotation plays, as the slide and
         * sit-back states do.
         */
        override fun update(deltaTime: Float) {
            moveToPoint(Vec2(0f), 0.2f, deltaTime)
        }

        override fun getName() = name

        override fun start() {
            val directionToSet: Int = if (direction == 1) 2 else 1
            if (this@GrandpaSwimming.direction != directionToSet) {
                this@GrandpaSwimming.direction = directionToSet
                val track = playAnimationDefault(0, "duck/rotation", false)
                track?.runOnComplete{playRotation(this@GrandpaSwimming, this@DuckFlipState)}
            } else {
                finish()
            }
        }
    }

    /**
     * Plays the duck's climb-out clip. While that clip is current, the duck is shifted toward
     * smaller x at 33 units per second, and the state finishes once track 0 completes.
     */
    inner class DuckComeAshoreState : SceneAction() {
        override fun getName() = name

        private val name = "duckComeAshore"
        override fun update(deltaTime: Float) {
            val entry = spineObject.getState().getCurrent(0)
            if (entry?.getAnimationName() == "duck/get_out_of_water") {
                actor.setWorldX(actor.getWorldX() - deltaTime * 33f)
            }
            val track = tracks[0]
            if (track != null && track.isComplete()) {
                finish()
            }
        }

        override fun start() {
            // Copies the zero vector's two components into velocity slots 0 and 2, clearing
            // whatever earlier states left there.
            velocity.getData()[2] = Vec2(0f).getValue().also { velocity.getData()[0] = it[0] }[1]
            playAnimationDefault(0, "duck/get_out_of_water", false)
        }
    }

    /**
     * Swims the duck toward path node 18 x plus offset and finishes once worldX passes targetX in
     * the direction of travel.
     */
    inner class DuckSwimState(private val offset: Int) : SceneAction() {

        private val name = "duckSwim"

        override fun getName() = name

        /**
         * The push has a fixed size of 2.5 times walkSpeed and takes only the sign of velocityX.
         * With node 18 at x 100, offset 350 and the duck at 600, targetX is 450 and velocityX is
         * -150, so the state ends once x drops to 450 or below.
         */
        override fun update(deltaTime: Float) {
            moveToPoint(Vec2(walkSpeed * 2.5f * Math.signum(velocityX), 0f), 2f, deltaTime)
            if (velocityX > 0f && actor.getWorldX() >= targetX) {
                finish()
            } else if (velocityX < 0f && actor.getWorldX() <= targetX) {
                finish()
            }
        }

        override fun start() {
            val pos = pathSet.getNode(18).position
            targetX = pos.getValue()[0] + offset
            velocityX = targetX - actor.getWorldX()
            playAnimationDefault(0, "duck/swimming", true)
        }
    }

    /**
     * Lets the duck coast with the idle clip toward node 18 plus offset. It ends through
     * CompleteAction when the target is passed or the x velocity falls below 0.1 in magnitude,
     * whichever comes first, so the target is a limit rather than a destination.
     */
    inner class DuckSlideState(private val offset: Int) : SceneAction() {

        private val name = "duckSlide"

        override fun getName() = name

        override fun update(deltaTime: Float) {
            moveToPoint(Vec2(0f), 0.3f, deltaTime)
            if (velocityX > 0f && actor.getWorldX() >= targetX
                    || velocityX < 0f && actor.getWorldX() <= targetX|| Math.abs(velocity.getData()[0]) < 0.1f) {
                setCurrentState(CompleteAction())
            }
        }

        override fun start() {
            val pos = pathSet.getNode(18).position
            targetX = pos.getValue()[0] + offset
            velocityX = targetX - actor.getWorldX()
            playAnimationDefault(0, "duck/swimming_idle", true)
        }
    }

    /**
     * Same coasting rule as DuckSlideState but with the second idle clip, which getMixDuration
     * fades in over 0.8 and getTimeScale plays at duckSpeed.
     */
    inner class DuckSitBackState(private val offset: Int) : SceneAction() {

        private val name = "duckSitBack"

        override fun getName() = name

        override fun update(deltaTime: Float) {
            moveToPoint(Vec2(0f), 0.3f, deltaTime)
            if (velocityX > 0f && actor.getWorldX() >= targetX
                    || velocityX < 0f && actor.getWorldX() <= targetX
                    || Math.abs(velocity.getData()[0]) < 0.1f
            ) {
                setCurrentState(CompleteAction())
            }
        }

        override fun start() {
            val pos = pathSet.getNode(18).position
            targetX = pos.getValue()[0] + offset
            velocityX = targetX - actor.getWorldX()
            playAnimationDefault(0, "duck/swimming_idle2", true)
        }
    }

    /**
     * Completes within start: makes the actor visible, which doStart hid, and switches to the run
     * animation.
     */
    inner class DuckSetModeRunState : SceneAction() {
        override fun getName() = name

        private val name = "duckSetModeRun"

        override fun start() {
            actor.setVisible(true)
            runAnimation()
            // animationName overrides walkAnimFor, so every later walk or run request uses the
            // duck clip.
            animationName = "duck/run"
            finish()
        }
    }

    /**
     * Walk counterpart of DuckSetModeRunState, finishing in the same step it starts.
     */
    inner class DuckSetModeWalkState : SceneAction() {

        override fun getName() = name

        private val name = "duckSetModeWalk"

        override fun start() {
            actor.setVisible(true)
            walkAnimation()
            animationName = "duck/walk"
            finish()
        }
    }

    /**
     * Brings grandpa up. A direction of 1 faces him to direction 2, and any other value to
     * direction 1. It plays the float clip and the splash's second animation at his x, at height
     * 10 and one unit lower in z, and finishes when track 0 is empty or complete.
     */
    inner class SurfaceState(private val direction: Int) : SceneAction() {

        private val name = "surface"
        override fun getName() = name

        /**
         * The splash loop is kept at zero alpha every frame while surfacing; DiveState and
         * TryWaterState do the same.
         */
        override fun update(deltaTime: Float) {
            splashLoop.setAlpha(0f)
            val t = tracks[0]
            if (t == null || t.isComplete()) {
                finish()
            }
        }

        override fun start() {
            val directionToSet = if (direction == 1) 2 else 1
            this@GrandpaSwimming.direction = directionToSet
            playAnimationDefault(0, "swimming/float", false)
            splashActor.setWorldX(actor.getWorldX())
            splashActor.setWorldY(10f)
            splashActor.setWorldZ(actor.getWorldZ() - 1)
            val spine = splash
            spine.getState().setAnimation(0, "animation2", false)
        }
    }

    /**
     * Human swim toward node 18 x plus offset times 1.5624999, with the looping splash following
     * him.
     */
    inner class SwimState(private val offset: Int) : SceneAction() {

        private val name = "swim"

        override fun getName() = name

        /**
         * Speed is 50 times 1.5624999 times walkSpeed, about 78.1 per second at walkSpeed 1, in
         * the direction of velocityX's sign.
         */
        override fun update(deltaTime: Float) {
            actor.setWorldX(actor.getWorldX() + Math.signum(velocityX) * deltaTime * 50f * 1.5624999f * walkSpeed)
            // The splash loop trails behind the swimmer
            splashLoopActor.setWorldX(actor.getWorldX() - Math.signum(velocityX) * 35f * 1.5624999f)
            splashLoopActor.setWorldZ(actor.getWorldZ())
            // On arrival the splash loop is hidden, through visibility when moving right and
            // through alpha when moving left.
            if (velocityX > 0f && actor.getWorldX() >= targetX) {
                finish()
                splashLoopActor.setVisible(false)
            } else if (velocityX < 0f && actor.getWorldX() <= targetX) {
                finish()
                splashLoop.setAlpha(0f)
            }
        }

        /**
         * swim_start is requested first and swimming/swim after it on the same track; the splash
         * loop restarts its clip and is shown at half alpha.
         */
        override fun start() {
            val pos = pathSet.getNode(18).position
            targetX = pos.getValue()[0] + offset * 1.5624999f
            velocityX = targetX - actor.getWorldX()
            playAnimationDefault(0, "swimming/swim_start", true)
            playAnimationDefault(0, "swimming/swim", true, true)
            splashLoop.setAnimation(0, "animation", true, false)
            splashLoop.setAlpha(0.5f)
            splashLoopActor.setVisible(true)
        }
    }

    /**
     * Treads water with the idle clip until TimedAction ends it after duration.
     */
    inner class IdleSwimState(duration: Int) : TimedAction(duration) {
        private val name = "idleSwim"
        override fun getName() = name

        override fun start() {
            playAnimationDefault(0, "swimming/idle", true)
        }
    }

    /**
     * Sends grandpa under water. It plays the dive clip, resets the splash at his position and
     * queues the splash's second animation after a 0.6 delay, then finishes when track 0 is empty
     * or complete.
     */
    inner class DiveState : SceneAction() {

        private val name = "dive"

        override fun getName() = name

        override fun update(deltaTime: Float) {
            splashLoop.setAlpha(0f)
            val t = tracks[0]
            if (t == null || t.isComplete()) {
                finish()
            }
        }

        override fun start() {
            playAnimationDefault(0, "swimming/dive", false)
            splashActor.setWorldX(actor.getWorldX())
            splashActor.setWorldY(10f)
            splashActor.setWorldZ(actor.getWorldZ() - 1)
            val spine = splash
            spine.getState().clearTrack(0)
            spine.getState().addAnimation(0, "animation2", false, 0.6f)
        }
    }

    /**
     * Picks one of the two water-test clips at random and finishes when it ends.
     */
    inner class TryWaterState : SceneAction() {
        private val name = "try_water"
        override fun getName() = name

        override fun update(deltaTime: Float) {
            splashLoop.setAlpha(0f)
            val t = tracks[0]
            if (t == null || t.isComplete()) {
                finish()
            }
        }

        override fun start() {
            if (randomizer.nextBoolean()) {
                playAnimationDefault(0, "swimming/testing_water", false)
            } else {
                playAnimationDefault(0, "swimming/testing_water2", false)
            }
        }

    }

    /**
     * Human counterpart of DuckComeAshoreState. The drift during the climb is 33 times 1.5624999,
     * about 51.6 per second, and the shake clip is requested after the climb on track 0.
     */
    inner class ComeAshoreState : SceneAction() {
        private val name = "comeAshore"
        override fun getName() = name
        override fun update(deltaTime: Float) {
            val entry: SpineTrackEntry? = spineObject.getState().getCurrent(0)
            if (entry?.getAnimationName() == "swimming/get_out_of_water") {
                actor.setWorldX(actor.getWorldX() - deltaTime * 33f * 1.5624999f)
            }
            val track = tracks[0]
            if (track != null && track.isComplete()) {
                finish()
            }
        }

        override fun start() {
            velocity.getData()[2] = Vec2(0f).getValue().also { velocity.getData()[0] = it[0] }[1]
            playAnimationDefault(0, "swimming/get_out_of_water", false)
            playAnimationDefault(0, "swimming/shake_after_water", false, true)
        }
    }

    /**
     * Jumps into the water. The clip and splash timing depend on whether grandpa arrived running,
     * judged by the name of the first track's clip at start.
     */
    inner class JumpState : SceneAction() {
        private val name = "jump"
        override fun getName() = name

        /**
         * The duck keeps moving forward at walk velocity times walkSpeed during the jump. The
         * human gets a zero vector instead and is moved 164.06248 in x in one step when the clip
         * ends, where the splash then starts.
         */
        override fun update(deltaTime: Float) {
            if(isDuckMode){
                moveToPoint(Vec2(actorView.getWalkVelocity() * walkSpeed, 0f), 2f, deltaTime)
            }else{
                    moveToPoint(Vec2(0f), 2f, deltaTime)
            }

            val track = tracks[0]
            if (track == null || track.isComplete()) {
                if(!isDuckMode) {
                    actor.setWorldX(actor.getWorldX() + 164.06248f)
                    splashActor.setWorldX(actor.getWorldX())
                    splashActor.setWorldY(10f)
                    splashActor.setWorldZ(actor.getWorldZ())
                    splashActor.setVisible(true)
                    val skeleton = splash
                    skeleton.setAnimation(0, "animation", false, false)
                }
                finish()
            }
        }

        /**
         * After a run the state plays jump_after_run with the splash 250 ahead at frame 35;
         * otherwise it plays jump_water with the splash 280 ahead at frame 60. The duck shows its
         * splash from a callback posted after frame / 30 seconds, so 35 gives 1166 ms and 60 gives
         * 2000 ms. The human plays only the sound after delay (850 or 1800), so x and frame go
         * unused for him.
         */
        override fun start() {
            var delay: Long
            val x: Float
            val frame: Int
            var folder: String? = "swimming"
            if(isDuckMode)folder = "duck"
            val trackName = getTrackNames()[0]
            if (trackName.contains("run")) {
                playAnimationDefault(0, "$folder/jump_after_run", false)
                delay = 850
                x = 250f
                frame = 35
            } else {
                playAnimationDefault(0, "$folder/jump_water", false)
                delay = 1800
                x = 280f
                frame = 60
            }

            if(isDuckMode) {
                splashActor.setWorldX(actor.getWorldX() + x)
                splashActor.setWorldY(10f)
                splashActor.setWorldZ(actor.getWorldZ() - 1)
                // The splash starts once the jump animation reaches the given frame (30 fps)
                val delaySeconds = frame / 30f
                // checkNotNull throws IllegalStateException if ThreadUtil reports no current
                // thread.
                val thread = checkNotNull(ThreadUtil.currentThread())
                thread.postDelayed({
                    playSound(splashSound)
                    splashActor.setVisible(true)
                    splash.getState().clearTrack(0)
                    splash.getState().setAnimation(0, "animation", false)
                }, (delaySeconds * 1000L).toLong())
            }else{
                playDelayedSound(delay, splashSound)
            }
        }
    }

    /**
     * Runs grandpa out of the home: he is placed at node 2, facing direction 2, with z 457, while
     * the home plays its run-out clip and then idles.
     */
    inner class HomeRunOutState : SceneAction() {
        private val name = "homeRunOut"

        override fun getName() = name

        override fun update(deltaTime: Float) {
            val t = tracks[0]
            if (t == null) {
                finish()
                return
            }

            // After more than 1 of track time, z is moved from 457 to 455.
            if (t.getTrackTime() > 1) {
                actor.setWorldZ(455f)
            }

            // Elapsed plus remaining time is the clip's length, so the state ends 0.6 before the
            // clip does: a 2.0 clip finishes once track time passes 1.4.
            val clipEnd = t.getTrackTime() + t.getTrackRemainingTime()
            if (t.isComplete() || t.getTrackTime() > clipEnd - 0.6f) {
                finish()
            }
        }

        override fun start() {
            direction = 2
            val pos = pathSet.getNode(2).position.getValue()
            actor.setWorldX(pos[0])
            actor.setWorldY(0f)
            actor.setWorldZ(457f)
            actor.setVisible(true)

            playAnimationDefault(0, "home_out/home_out_run", false)
            village.getHomeAnimator().play("open_home_out_run", speedScale)
            village.getHomeAnimator().queue("idle", speedScale, true)
        }
    }

    /**
     * Runs after the property initializers, so it overwrites duckSpeed's 0f. The walk suffix is
     * picked at random once per instance.
     */
    init {
        duckSpeed = 1 / speedScale
        inertia = ScriptBase.InertiaMode.INERTIA
        setWalkAnimSuffix(BaseDuckGrandpa.animSuffixes.random(Random.Default))
    }

}
