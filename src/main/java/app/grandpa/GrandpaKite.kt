/*
 * Runs a scene in which grandpa flies a kite. onStarted builds a textured kite and three rope
 * paths as landscape actors, and the scene then drives them through a queue of scene actions.
 * doStart queues the walk out (or an immediate placement), showing the kite, a turn and
 * UnrollAction. onQueueEmpty keeps queuing run cycles until 18 seconds have passed, then queues
 * RollUpAction and the walk home. Between deployRope and resetRopes the kite and ropes are physics
 * bodies whose rope ids sit in shapes, and the two roll actions scale those joints from 0 to 1 and
 * back over 5 seconds.
 */
package app.grandpa

import app.character.TurnableCharacter
import action.PauseAction
import action.ResetAction
import action.RunAnimAction
import action.SceneAction
import action.StopAction
import util.DirectionUtils
import o6.PhysicsHost
import math.MathUtil
import geom.Vec2
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import rs.lib.mp.pixi.ResourceLoader
import color.ColorTransformUtil
import stage.Actor
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

class GrandpaKite(actor: Actor, landscape: Int) : OutdoorHomeScene("grandpa_kite", actor, landscape) {
    private lateinit var kiteActor: LandscapeActor
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor
    /**
     * True between deployRope and resetRopes. It selects the physics branch of onUpdate and makes
     * deployRope run once per deployment.
     */
    private var deployed = false
    /**
     * Seconds into the current UnrollAction or RollUpAction. Both reset it to 0 in start and treat
     * 5 as complete.
     */
    private var rollProgress = 0f
    /**
     * Every actor built in onStarted, kept for the per-frame tint copy and for disposal in
     * doFinish.
     */
    private val actors = ArrayList<LandscapeActor>()
    /**
     * Ids returned by addRopeShape, one per rope while deployed. setJointLengthFactor walks them;
     * resetRopes and doFinish empty them.
     */
    private val shapes = ArrayList<Number>()

    val myOffset: Int
        get() = 0

    /** The kite is held by grandpa: it, its ropes and their colours go with his actor. */
    override val container: Actor
        get() = actor

    /** Seconds the kite has flown. */
    private val myAge: Float
        get() = elapsedTime

    /** Puts grandpa at the path node at once. */
    private fun playAnimation(node: Int) = moveToNode(node)

    override fun onStarted() {
        super.onStarted()
        val radius = 22f

        // Rhombus with its top 33 above and its bottom 60 below the centre, 44 wide; index 2 is
        // (0, 60), the bottom tip.
        val myConvexShape = arrayOf(
            Vec2(0f, -33f),
            Vec2(radius, 0f),
            Vec2(0f, 60f),
            Vec2(-radius, 0f)
        )
        // The UVs map the 93-unit height onto 0..1, so the side vertices at y = 0 sit 33 / 93 ≈
        // 0.3548 down the texture.
        val shapeUV = arrayOf(
            Vec2(0.5f, 0f),
            Vec2(1f, 0.35483870967741935483870967741935f),
            Vec2(0.5f, 1f),
            Vec2(0f, 0.35483870967741935483870967741935f)
        )

        val shape = Convex()
        shape.setColor(0xffffff)
        shape.l(myConvexShape)
        shape.n(shapeUV)
        kiteActor = LandscapeActor(landscapeView, shape)
        container.addChild(kiteActor)
        actors.add(kiteActor)
        kiteActor.setZOrderUpdateEnabled(true)
        kiteActor.isVisible = false

        kiteActor.coordinateSpace = 1

        kiteActor.worldX = container.worldX
        kiteActor.worldY = -300f - shape.k()[2].getData()[1]
        kiteActor.worldZ = container.worldZ
        kiteActor.rotation = 0f

        val ropePoints = ArrayList<Vec2>()
        // Fifteen placeholder points rising 20 apart, from worldY - 50 to worldY - 330. deployRope
        // reassigns all 15 entries before the rope is shown.
        for (i in 0..14) {
            val x = container.worldX
            val y = container.worldY - 50 - i * 20f
            ropePoints.add(Vec2(x, y))
        }

        val ropeShape = Path()
        ropeShape.setColor(0xffffff)
        ropeShape.s(1f)
        ropeShape.q(4)
        ropeShape.p(ropePoints.toTypedArray())
        ropeActor = LandscapeActor(landscapeView, ropeShape)
        container.addChild(ropeActor)
        actors.add(ropeActor)
        ropeActor.setZOrderUpdateEnabled(true)
        ropeActor.isVisible = false
        ropeActor.coordinateSpace = 1
        ropeActor.worldX = 0f
        ropeActor.worldY = 0f
        ropeActor.worldZ = container.worldZ

        val freeRopePoints1 = ArrayList<Vec2>()
        // Eight points 36 apart (0 to 252) from the kite attachment; the second tail uses 24 (0 to
        // 168).
        for (i in 0..7) {
            val x = kiteActor.worldX + shape.k()[2].getData()[0]
            val y = kiteActor.worldY + shape.k()[2].getData()[1] + i * 36f
            freeRopePoints1.add(Vec2(x, y))
        }

        val freeRope1 = Path(true)
        freeRope1.setColor(0xffffff)
        freeRope1.s(4f)
        freeRope1.q(4)
        freeRope1.p(freeRopePoints1.toTypedArray())
        freeRopeActor1 = LandscapeActor(landscapeView, freeRope1)
        container.addChild(freeRopeActor1)
        actors.add(freeRopeActor1)
        freeRopeActor1.setZOrderUpdateEnabled(true)
        freeRopeActor1.isVisible = false
        freeRopeActor1.coordinateSpace = 1
        freeRopeActor1.worldX = 0f
        freeRopeActor1.worldY = 0f
        freeRopeActor1.worldZ = container.worldZ

        val freeRopePoints2 = ArrayList<Vec2>()
        for (i in 0..7) {
            val x = kiteActor.worldX + shape.k()[2].getData()[0]
            val y = kiteActor.worldY + shape.k()[2].getData()[1] + i * 24f
            freeRopePoints2.add(Vec2(x, y))
        }

        val freeRope2 = Path(true)
        freeRope2.setColor(0xffffff)
        freeRope2.s(4f)
        freeRope2.q(4)
        freeRope2.p(freeRopePoints2.toTypedArray())
        freeRopeActor2 = LandscapeActor(landscapeView, freeRope2)
        container.addChild(freeRopeActor2)
        actors.add(freeRopeActor2)
        freeRopeActor2.setZOrderUpdateEnabled(true)
        freeRopeActor2.isVisible = false
        freeRopeActor2.coordinateSpace = 1
        freeRopeActor2.worldX = 0f
        freeRopeActor2.worldY = 0f
        freeRopeActor2.worldZ = container.worldZ

        val stage = landscapeView.V()
        // Loading is asynchronous: the callback puts the atlas regions rhomb_classic, rope1 and
        // rope2 on the kite and both tails only once loading finishes.
        val loader = ResourceLoader(stage, landscape.d0() + "/kite", 4)
        loader.onFinishSignal.r {
            val atlas = loader.N()
            shape.m(atlas.i("rhomb_classic"))
            freeRope1.r(atlas.i("rope1"))
            freeRope2.r(atlas.i("rope2"))
        }
        loader.start()
    }

    /**
     * Undoes deployRope: it drops the stored ids, removes the physics shapes from all four actors
     * and hides the rope actors, leaving the kite visible for RollUpAction to ease back to
     * grandpa.
     */
    private fun resetRopes() {
        shapes.clear()
        kiteActor.removeShape()
        ropeActor.removeShape()
        freeRopeActor1.removeShape()
        freeRopeActor2.removeShape()

        freeRopeActor1.isVisible = false
        freeRopeActor2.isVisible = false
        freeRopeActor1.isVisible = false
        ropeActor.isVisible = false

        // Clearing deployed lets RollUpAction start easing the kite in this same update, and lets
        // a later deployRope run again.
        deployed = false
    }

    private fun deployRope() {
        if (deployed) return
        deployed = true

        val kiteShape = (kiteActor.content) as Convex

        kiteActor.addConvexShape(3.0f, 0.5f, 1.0f, 0.3f, -1.2f, -25.0f)

        val anchor = actorView.bonePosition("object_l")
        // The kite end of the rope is the kite position plus the k()[2] offset rotated by the
        // kite's current angle, so it matches whatever angle the kite has.
        val kiteBottom = kiteActor.getWorldPositionXY().add(kiteShape.k()[2].rotateRadians(kiteActor.rotation))

        var path = ropeActor.content as Path
        val n = 15
        for (i in 0 until n) {
            // This spreads the n points evenly from the hand anchor to the kite's bottom vertex;
            // with n = 15, point i lies (i / 14) of the way along the line.
            path.m()[i] = anchor.add(kiteBottom.sub(anchor).mul((i.toFloat() / (n - 1))))
        }

        ropeActor.isVisible = true

        // Storing the id lets setJointLengthFactor scale this rope; UnrollAction sets the factor
        // to 0 right after this call.
        shapes += ropeActor.addRopeShape(path.n(), 0.1f, Vec2(0f, 10f), 0f, true, true)
        // Joins the kite to rope point n - 1 = 14, which the loop above placed on kiteBottom.
        kiteActor.addJointBall(ropeActor, 0, n - 1, kiteShape.k()[2], Vec2(0f, 0f))

        path = freeRopeActor1.content as Path
        // Both free tails start collapsed onto the kite's bottom vertex, so their physics ropes
        // begin with zero spread and hang out under gravity.
        path.m().fill(kiteBottom)

        freeRopeActor1.isVisible = true

        shapes += freeRopeActor1.addRopeShape(path.n() * 2f, 0.1f, Vec2(0f, 18f), 1.3f, true)
        kiteActor.addJointBall(freeRopeActor1, 0, 0, kiteShape.k()[2], Vec2(0f))

        path = freeRopeActor2.content as Path
        path.m().fill(kiteBottom)

        freeRopeActor2.isVisible = true

        shapes += freeRopeActor2.addRopeShape(path.n() * 2f, 0.1f, Vec2(0f, 12f), 1.3f, true)
        kiteActor.addJointBall(freeRopeActor2, 0, 0, kiteShape.k()[2], Vec2(0f))
    }

    /**
     * Applies one factor to every stored id and does nothing when shapes is empty. Unrolling
     * passes rising values in 0..1; rolling up passes falling ones.
     */
    private fun setJointLengthFactor(v: Float) {
        val world = PhysicsHost.b().c()
        for (i in shapes) {
            world.setJointLengthFactor(i.toLong(), v)
        }
    }

    /**
     * Runs whenever the queue runs out. Age is checked only at that moment, so the roll-up begins
     * at the end of the first run cycle that finishes after 18 seconds; after that it queues
     * walking, roll-up, stop, going home and reset.
     */
    override fun onQueueEmpty() {
        if (myAge <= 18f) {
            addCmd(RunAnimAction("run"))
            addCmd(PauseAction(9))
            addCmd(PauseAction(3))
        } else {
            addCmd(RunAnimAction("walk"))
            addCmd(PauseAction(2))
            addCmd(RollUpAction())
            addCmd(StopAction())
            addCmd(HomeInState())
            addCmd(ResetAction())
        }
    }

    /**
     * With mask 1, grandpa is placed directly on path node 2 and the kite is shown. Otherwise he
     * is stopped, spawned, given the kite and walks out. Both branches then turn and unroll.
     */
    override fun doStart() {
        if (hasMask(1)) {
            playAnimation(2)
            addCmd(ShowKiteAction())
        } else {
            addCmd(StopAction())
            addCmd(SpawnState())
            addCmd(ShowKiteAction())
            addCmd(HomeOutState())
        }
        addCmd(TurnState(1))
        addCmd(UnrollAction())
    }

    override fun onUpdate(ms: Long) {
        super.onUpdate(ms)

        if (deployed) {
            val context = landscape.getContext()
            val v = context.v()

            // While deployed, physics owns the kite: wind is 50 × context.v(), and the rope's
            // first body is pinned to the object_l bone each frame so its hand end follows the
            // animation.
            val world = PhysicsHost.b().c()
            world.setWind(landscapeView.X().z(), v * 50, 0f)

            val anchor = actorView.bonePosition("object_l")
            world.setBodyPosition(ropeActor.getPhysicsBody()[0].toLong(), anchor.getData()[0], anchor.getData()[1])

            // Wrap the rotation into [-PI, PI) and push the kite towards an upright pose
            var a = (kiteActor.rotation + Math.PI.toFloat()) % ((2.0f * Math.PI).toFloat())
            // Kotlin's % keeps the dividend's sign, so a negative remainder gets 2π added before π
            // is subtracted; e.g. rotation -4 gives -0.858 + 2π - π ≈ 2.28.
            a = (if (a < 0) (a + (2.0f * Math.PI).toFloat()) else a) - Math.PI.toFloat()

            // t is zero at a = 0 and at a = ±π/2. For example, a = 0.5 gives t ≈ 1.07 (torque ≈
            // 96.4), and a = 2.0 gives t ≈ -0.43 (torque ≈ -38.6).
            val t = Math.signum(a) * (0.5f * Math.PI.toFloat() - abs(a))
            kiteActor.applyTorque(t * 90f)
        }
        else if (cmdType != RollUpAction::class) {
            val anchor = actorView.bonePosition("center_obj")

            kiteActor.worldX = anchor.getData()[0]
            kiteActor.worldY = anchor.getData()[1]
            kiteActor.worldZ = container.worldZ
            kiteActor.rotation = -MAX_ANGLE * DirectionUtils.sign(container.direction)
        }
        // Each frame, every actor copies grandpa's colour transform, so the kite and ropes take
        // the same tint as him.
        for (actor in actors) {
            val tint = container.content.requestColorTransform()
            ColorTransformUtil.copyInto(tint, actor.content.requestColorTransform())
        }
    }

    /**
     * Disposes every created actor and empties both lists, so no ids or actors outlive the scene.
     */
    override fun doFinish() {
        super.doFinish()
        shapes.clear()
        for (actor in actors) {
            actor.dispose()
        }
        actors.clear()
        landscape.f0()
    }

    inner class ShowKiteAction : SceneAction() {
        override fun start() {
            kiteActor.isVisible = true
            // Finishes inside start, so the next queued command runs without waiting.
            finish()
        }

        override fun getName(): String =
            "showKite"
    }

    inner class UnrollAction : SceneAction() {
        override fun start() {
            // The ropes are created first and then set to factor 0, so unrolling starts from fully
            // shortened joints.
            rollProgress = 0f
            deployRope()
            setJointLengthFactor(0f)
            playAnimationDefault(0, "stand", true)
        }

        override fun update(dt: Float) {
            rollProgress += dt
            // The factor is progress over 5 seconds clamped to [0, 1]; e.g. 2 s gives 0.4.
            val k = min(max(rollProgress / 5, 0f), 1f)
            setJointLengthFactor(k)
            val done = rollProgress >= 5
            // done is computed before updateUntil, so the action ends on the update where progress
            // reaches 5.
            updateUntil(dt) { done }
        }

        override fun getName(): String =
            "unroll"
    }

    inner class RollUpAction : SceneAction() {
        override fun start() {
            rollProgress = 0f
            playAnimationDefault(0, "stand", true)
        }

        override fun update(dt: Float) {
            rollProgress += dt
            // Mirrors UnrollAction: at 2 s the factor is 1 - 0.4 = 0.6, and it reaches 0 at 5 s.
            val l = 1 - min(max(rollProgress / 5, 0f), 1f)
            setJointLengthFactor(l)

            // After the ropes have shrunk, the physics is removed. The deployed check keeps
            // resetRopes from running on later updates.
            if (deployed && rollProgress >= 5) {
                resetRopes()
            }

            var done = false
            if (!deployed) {
                val anchor = actorView.bonePosition("center_obj")
                val restRotation = -MAX_ANGLE * DirectionUtils.sign(container.direction)

                val anchorX = anchor.getData()[0]
                // Each update keeps exp(-4·dt) of the gap, about 0.936 at dt = 1/60. After one
                // second about 1.8% of the starting distance remains, whatever the frame rate.
                kiteActor.worldX = anchorX + (kiteActor.worldX - anchorX) * exp(-dt*4).toFloat()
                val anchorY = anchor.getData()[1]
                kiteActor.worldY = anchorY + (kiteActor.worldY - anchorY) * exp(-dt*4).toFloat()
                kiteActor.rotation = MathUtil.lerp(restRotation, kiteActor.rotation, exp(-dt*4).toFloat())

                // Ends within 1 unit of the bone on both axes and within 1 radian of rotation 0.
                // The rest tilt of ±0.698 already meets the rotation test, so position decides.
                done = abs(kiteActor.worldX - anchor.getData()[0]) < 1 &&
                    abs(kiteActor.worldY - anchor.getData()[1]) < 1 &&
                    abs(kiteActor.rotation - 0f) < 1
            }
            updateUntil(dt) { done }
        }

        override fun getName(): String =
            "rollUp"
    }

    companion object {
        val MAX_ANGLE = 0.6981317f // 40 degrees
    }
}
