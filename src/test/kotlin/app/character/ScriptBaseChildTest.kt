/*
 * Checks that a walk queued after a child script starts from the pose and facing the child left.
 * The parent faces right and walks to x 200. The child turns left and plays sit/start. The walk to
 * x 300 must then turn round and walk again.
 */
package app.character

import action.MoveAction
import action.ResetAction
import geom.Vec2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testing.Runner
import testing.TestVillage

class ScriptBaseChildTest {
    @Test
    fun aWalkAfterAChildScriptGoesOnFromTheAnimationAndFacingTheChildLeft() {
        val village = TestVillage().quiet()
        val cat = village.part.catActor
        cat.worldX = 100f
        cat.worldZ = 700f
        val played = village.record(cat)
        val script = Runner(cat) {
            direction = 2
            addCmd(MoveAction(Vec2(200f, 700f)))
            // addScript puts the child between the two moves; its direction 1 is left.
            addScript(Runner(cat) {
                direction = 1
                addPlayAnimationDefault("sit/start")
                addCmd(ResetAction())
            })
            addCmd(MoveAction(Vec2(300f, 700f)))
            addCmd(ResetAction())
        }
        assertTrue(village.runToEnd(cat, script, 30_000))
        // It sits facing left, so it turns round and walks again to go on to the right.
        assertEquals(listOf("sit/start", "walk/turn", "walk/0"), played.takeLast(3))
        // 2 is right, the facing the last walk needs.
        assertEquals(2, cat.direction)
    }
}
