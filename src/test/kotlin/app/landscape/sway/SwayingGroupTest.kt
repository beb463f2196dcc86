/*
 * Checks SwayingGroup on a group with a block_mc, a leaf and a p_mc child. A wind change sets the
 * block and the leaf rotating, while a light change recolours them, with a winter offset. p_mc is
 * never rotated or coloured, and without a block the whole group rotates.
 */
package app.landscape.sway

import landscape.LandscapeContext
import landscape.LandscapeDelta
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage

class SwayingGroupTest {
    private val context = LandscapeContext(Stage())
    private val group = Container()
    private val block = Container().also { it.name = "block_mc"; group.addChild(it) }
    private val leaf = DisplayObject().also { it.name = "leaf"; group.addChild(it) }
    private val pole = DisplayObject().also { it.name = "p_mc"; group.addChild(it) }

    private fun delta(wind: Boolean, light: Boolean) =
        LandscapeDelta(false, false, false).also { it.wind = wind; it.light = light }

    private fun rotationsAfterAnimate(sway: SwayingGroup, part: DisplayObject): List<Float> =
        List(2) { sway.animate(); part.rotation }

    @Test
    fun windChangeSetsTheGroupSwaying() {
        val sway = SwayingGroup(context, group, 1f)
        val still = rotationsAfterAnimate(sway, block)
        assertEquals(still[0], still[1])
        context.windSpeed = 10f
        // windSpeed is already 10 here, so an unchanged rotation shows that update takes the new
        // speed only on a wind delta.
        sway.update(delta(wind = false, light = true))
        // A light change alone keeps the old wind.
        assertEquals(still, rotationsAfterAnimate(sway, block))
        sway.update(delta(wind = true, light = false))
        val moving = rotationsAfterAnimate(sway, block)
        assertNotEquals(moving[0], moving[1])
        val leafMoving = rotationsAfterAnimate(sway, leaf)
        assertNotEquals(leafMoving[0], leafMoving[1])
        assertEquals(0f, pole.rotation)
    }

    @Test
    fun lightChangeRecolours() {
        val sway = SwayingGroup(context, group, 1f)
        context.environment.lightColor = floatArrayOf(0.5f, 0.4f, 0.3f)
        context.season.value = "winter"
        sway.update(delta(wind = false, light = true))
        val colors = block.colorTransform
        // The first four entries are the light colour's three values followed by 1.
        assertEquals(listOf(0.5f, 0.4f, 0.3f, 1f), colors.take(4))
        // Winter adds the snow's glow to the offsets.
        assertEquals(0.1f, colors[4], 1e-6f)
        assertEquals(colors.toList(), leaf.colorTransform.toList())
        assertEquals(null, pole.colorTransform)
        // Out of the winter the snow leaves.
        context.season.value = "spring"
        sway.update(delta(wind = false, light = true))
        assertEquals(listOf(0.5f, 0.4f, 0.3f, 1f, 0f, 0f, 0f, 0f), leaf.colorTransform.toList())
    }

    @Test
    fun groupWithoutBlockSwaysAsOne() {
        group.removeChild(block)
        // A negative speed set before construction is enough to start the group moving.
        context.windSpeed = -10f
        val sway = SwayingGroup(context, group, 1f)
        val moving = rotationsAfterAnimate(sway, group)
        assertNotEquals(moving[0], moving[1])
    }
}
