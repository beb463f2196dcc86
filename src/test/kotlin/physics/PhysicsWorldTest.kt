package physics

import geom.Vec2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import kotlin.math.hypot

class PhysicsWorldTest {
    @Test
    fun aRopeLetOutHangsAtItsLengthAndReeledInDrawsItsEndToTheHand() {
        val world = PhysicsWorld()
        // Five points 10 apart below a pinned start, under gravity and no wind.
        val ids = (0..4).map { world.addPoint(PhysicsWorld.Point(0f, it * 10f, 0.1f, Vec2(0f, 50f), 0f, it == 0)) }
        // The rope is 60 long while the points span 40, so its end settles at 60, not 40.
        val rope = world.addRope(ids, 60f)
        val end = world.getPoint(ids.last())!!
        // 300 steps of 1/30 s make ten simulated seconds.
        repeat(300) { world.step(1 / 30f) }
        assertEquals(60f, end.y, 1f)
        // Less than nothing is nothing: the rope is reeled in completely.
        world.setJointLengthFactor(rope, -1f)
        repeat(300) { world.step(1 / 30f) }
        // The end is drawn to within 1 of the pinned start at the origin.
        assertEquals(0f, hypot(end.x, end.y), 1f)
    }
}
