/*
 * Checks that SchoolBusSymbol builds from the art the street life's symbol library provides, tints
 * its body and its visible kids, and picks a reaction sound by status. The init block registers a
 * builder for the bus art: a root holding a cabin, which holds the body and a kids container with
 * k1 to k7. Each test reaches into that tree by child names, so the names built here must match
 * those the symbol looks up.
 */
package village.symbols

import landscape.LandscapeContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import roads.StreetLife
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage

class SchoolBusSymbolTest {
    private val streetLife = StreetLife(LandscapeContext(Stage()))

    /**
     * Names a display node and returns it, so the art tree can be built in nested expressions.
     */
    private fun <T : DisplayObject> named(name: String, node: T) = node.also { it.name = name }

    init {
        // The bus's art: the cabin holds the body and the kids k1..k7.
        streetLife.symbolLibrary["SchoolBusSymbol"] = {
            val kids = named("kids", DisplayObjectContainer())
            for (i in 1..7) kids.addChild(named("k$i", DisplayObject()))
            val cabin = named("cabin", DisplayObjectContainer())
            cabin.addChild(named("body", DisplayObject()))
            cabin.addChild(kids)
            DisplayObjectContainer().also { it.addChild(cabin) }
        }
    }

    /**
     * Casts to a container before the lookup; a missing name gives a null and fails at the next
     * call.
     */
    private fun DisplayObject.child(name: String) = (this as DisplayObjectContainer).getChildByName(name)

    @Test
    fun tintsBodyAndVisibleKids() {
        val bus = SchoolBusSymbol(streetLife)
        val kids = bus.container.child("cabin").child("kids")
        kids.child("k1").visible = false
        kids.child("k2").visible = true
        bus.updateLight()
        // The body gets the very object held in bodyTint, checked by identity.
        assertSame(bus.bodyTint, bus.container.child("cabin").child("body").colorTransform)
        // A hidden kid gets no tint at all.
        assertEquals(null, kids.child("k1").colorTransform)
        assertSame(bus.kidTint, kids.child("k2").colorTransform)
        // The bus runs only its engine sound.
        assertEquals(listOf("bus_engine"), bus.sounds.toList())
    }

    @Test
    fun reactsByStatus() {
        val bus = SchoolBusSymbol(streetLife)
        bus.status = 1
        bus.playReaction()
        // Status 1 plays applause; the sound is kept to check it stops later.
        val applause = bus.reactionSound!!
        assertEquals("bus_applause", applause.name)
        bus.status = 2
        bus.playReaction()
        assertEquals("bus_ouch", bus.reactionSound!!.name)
        // Playing the new reaction stops the one before.
        assertFalse(applause.isPlaying)
    }

    @Test
    fun missingArtFails() {
        streetLife.symbolLibrary.clear()
        // With no art in the library the symbol cannot be built and refuses with an
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { SchoolBusSymbol(streetLife) }
    }
}
