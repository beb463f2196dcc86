package physics

import geom.Vec2
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A small world of ropes and kites. Point bodies fall, trail in the wind and hang in chains joined
 * by ropes, whose rest length can be reeled in and out; rigid bodies are pushed and lifted by the
 * wind, turned by torques, and hold point bodies with ball joints. Every body, rope and joint has
 * an id. y grows downwards, as on the screen.
 */
class PhysicsWorld {
    /** A point body; a pinned one moves only when it is set. */
    class Point(var x: Float, var y: Float, val mass: Float, val gravity: Vec2, val drag: Float, val pinned: Boolean) {
        /**
         * The previous position. It starts equal to the current one, so a new point starts at
         * rest.
         */
        internal var px = x
        internal var py = y
    }

    /**
     * A rigid body. The wind pushes it by windFactor times the air's speed against it and lifts it
     * by lift times that speed (negative is up). It pushes at the centre of pressure, pressureY
     * below the centre: above it (negative), the wind turns the body back upright, as it does a
     * kite; below it, over. Damping slows the moves and turns, a second at a time.
     */
    class Rigid(
        var x: Float, var y: Float, var angle: Float, val mass: Float, val damping: Float,
        val windFactor: Float, val angularDamping: Float, val lift: Float, val pressureY: Float,
    ) {
        var vx = 0f
        var vy = 0f
        var angularVelocity = 0f
        internal var torque = 0f

        /** Where a point of the body's own frame lies in the world. */
        fun toWorld(local: Vec2): Vec2 {
            val c = cos(angle)
            val s = sin(angle)
            return Vec2(x + local.x() * c - local.y() * s, y + local.x() * s + local.y() * c)
        }
    }

    private class Rope(val points: List<Long>, val restLengths: FloatArray) {
        var factor = 1f
    }

    private class Ball(val point: Long, val rigid: Long, val anchor: Vec2)

    private val points = LinkedHashMap<Long, Point>()
    private val rigids = LinkedHashMap<Long, Rigid>()
    private val ropes = LinkedHashMap<Long, Rope>()
    private val balls = LinkedHashMap<Long, Ball>()
    private var nextId = 1L
    private var windX = 0f
    private var windY = 0f

    /**
     * One counter for every kind of body, rope and joint, so no id repeats and remove can try
     * every map.
     */
    fun addPoint(point: Point): Long = nextId++.also { points[it] = point }

    fun addRigid(rigid: Rigid): Long = nextId++.also { rigids[it] = rigid }

    /**
     * Joins the points in a chain of the given rest length, shared among the links as the points
     * lie now (evenly when they lie on one spot). A rope pulls, it never pushes.
     */
    fun addRope(ids: List<Long>, length: Float): Long {
        // An empty list throws here, and unknown ids throw from getValue. A single point makes a
        // rope with no links.
        val gaps = FloatArray(ids.size - 1) { distance(points.getValue(ids[it]), points.getValue(ids[it + 1])) }
        val total = gaps.sum()
        // Gaps of 3 and 1 with length 8 give rest lengths 6 and 2.
        val rest = FloatArray(gaps.size) { if (total > 0f) gaps[it] / total * length else length / gaps.size }
        return nextId++.also { ropes[it] = Rope(ids, rest) }
    }

    /** Holds the point at the anchor, given in the rigid body's frame. */
    fun addBall(point: Long, rigid: Long, anchor: Vec2): Long = nextId++.also { balls[it] = Ball(point, rigid, anchor) }

    fun remove(id: Long) {
        points.remove(id)
        rigids.remove(id)
        ropes.remove(id)
        balls.remove(id)
    }

    fun getPoint(id: Long): Point? = points[id]

    fun getRigid(id: Long): Rigid? = rigids[id]

    /** Scales the rest length of a rope: 0 reels it in completely, 1 lets it out in full. */
    fun setJointLengthFactor(id: Long, factor: Float) {
        // Negative factors count as 0. An unknown id is ignored.
        ropes[id]?.factor = factor.coerceAtLeast(0f)
    }

    fun setBodyPosition(id: Long, x: Float, y: Float) {
        points[id]?.let {
            it.x = x
            it.y = y
            // The previous position moves too, so the jump adds no speed.
            it.px = x
            it.py = y
        }
        // A rigid body keeps its speed through the move.
        rigids[id]?.let {
            it.x = x
            it.y = y
        }
    }

    /** Sets the wind (world units a second) at the time given in seconds; it gusts around that strength. */
    fun setWind(time: Float, x: Float, y: Float) {
        // Only the horizontal wind gusts, between 0.7 and 1.3 times x, about every 9 seconds.
        windX = x * (1f + GUST * sin(time * GUST_RATE))
        windY = y
    }

    fun applyTorque(id: Long, torque: Float) {
        rigids[id]?.let { it.torque += torque }
    }

    /** Moves every body on by dt seconds, then pulls the ropes and joints tight. */
    fun step(dt: Float) {
        // A zero or negative dt changes nothing; the speeds below divide by dt.
        if (dt <= 0f) return
        for (r in rigids.values) stepRigid(r, dt)
        for (p in points.values) {
            // A pinned point ignores gravity and wind and moves only when set.
            if (p.pinned) continue
            val vx = p.x - p.px
            val vy = p.y - p.py
            p.px = p.x
            p.py = p.y
            // The last move is the speed per step, and vx / dt the speed a second; drag pulls it
            // towards the wind.
            p.x += vx * POINT_DAMPING + (p.gravity.x() + p.drag * (windX - vx / dt)) * dt * dt
            p.y += vy * POINT_DAMPING + (p.gravity.y() + p.drag * (windY - vy / dt)) * dt * dt
        }
        // Taken after the rigid bodies moved on their own, so only what the joints add counts
        // below.
        val before = rigids.values.map { Vec2(it.x, it.y) }
        // Ropes and joints are relaxed in turn 8 times, so each settles closer to the others'
        // corrections.
        repeat(ITERATIONS) {
            for (rope in ropes.values) {
                for (i in rope.restLengths.indices) {
                    // A link to a removed point is skipped and goes slack.
                    val a = points[rope.points[i]] ?: continue
                    val b = points[rope.points[i + 1]] ?: continue
                    pull(a, b, rope.restLengths[i] * rope.factor)
                }
            }
            for (ball in balls.values) hold(ball)
        }
        // What the joints moved the rigid bodies by becomes part of their speed.
        rigids.values.forEachIndexed { i, r ->
            r.vx += (r.x - before[i].x()) / dt
            r.vy += (r.y - before[i].y()) / dt
        }
    }

    private fun stepRigid(r: Rigid, dt: Float) {
        val relX = windX - r.vx
        val relY = windY - r.vy
        val fx = r.windFactor * relX
        // Lift goes with the horizontal air speed whichever way it blows; a negative lift raises
        // the body.
        val fy = r.windFactor * relY + r.lift * abs(relX)
        // exp makes the damping the same per second at any dt.
        val decay = exp(-r.damping * dt)
        r.vx = (r.vx + fx / r.mass * dt) * decay
        r.vy = (r.vy + (fy / r.mass + GRAVITY) * dt) * decay
        r.x += r.vx * dt
        r.y += r.vy * dt
        // Torques applied since the last step are added once, then cleared.
        val torque = r.torque + r.pressureY * r.windFactor * abs(relX) * sin(r.angle)
        r.torque = 0f
        // The body turns as if its inertia were 100 times its mass.
        r.angularVelocity = (r.angularVelocity + torque / (r.mass * INERTIA_PER_MASS) * dt) * exp(-r.angularDamping * dt)
        r.angle += r.angularVelocity * dt
    }

    /** Pulls two points of a rope together when they lie further apart than the rest length. */
    private fun pull(a: Point, b: Point, rest: Float) {
        val d = distance(a, b)
        // A slack link pulls nothing; points on one spot have no direction to pull in.
        if (d <= rest || d == 0f) return
        val wa = if (a.pinned) 0f else 1f / a.mass
        val wb = if (b.pinned) 0f else 1f / b.mass
        if (wa + wb == 0f) return
        // Two points of mass 1, 12 apart with rest 10, each move 1 towards the other. A pinned
        // point takes no share, so the other moves the whole 2.
        val k = (d - rest) / d / (wa + wb)
        val dx = (b.x - a.x) * k
        val dy = (b.y - a.y) * k
        a.x += dx * wa
        a.y += dy * wa
        b.x -= dx * wb
        b.y -= dy * wb
    }

    /** Brings the point and the anchor of the rigid body together, each moving by the other's share of the mass. */
    private fun hold(ball: Ball) {
        val p = points[ball.point] ?: return
        val r = rigids[ball.rigid] ?: return
        val anchor = r.toWorld(ball.anchor)
        val dx = anchor.x() - p.x
        val dy = anchor.y() - p.y
        // A rigid body of mass 9 with a point of mass 1 moves the point 90% of the way. A pinned
        // point stays, and the body moves all of it.
        val pointShare = if (p.pinned) 0f else r.mass / (r.mass + p.mass)
        p.x += dx * pointShare
        p.y += dy * pointShare
        r.x -= dx * (1f - pointShare)
        r.y -= dy * (1f - pointShare)
    }

    private fun distance(a: Point, b: Point): Float = sqrt((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y))

    companion object {
        /** Downwards, world units a second squared, on the rigid bodies. */
        const val GRAVITY = 50f
        // Applied once per step, so the damping a second depends on the frame rate.
        private const val POINT_DAMPING = 0.98f
        private const val INERTIA_PER_MASS = 100f
        private const val ITERATIONS = 8
        private const val GUST = 0.3f
        private const val GUST_RATE = 0.7f
    }
}
