/*
 * Sets up the school bus symbol's size, scale, offset, pivot and sound. It shows a random subset
 * of its seven kids, tints the body and the kids that are showing, and picks its reaction sound
 * from status.
 */
package village.symbols

import kotlin.random.Random
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import sound.SoundCatalog
import roads.StreetLife

class SchoolBusSymbol(streetLife: StreetLife) : VillageSymbol(streetLife, "SchoolBusSymbol") {
    init {
        this.width = 386f
        this.height = 23.2f
        setScale(0.1f, 0.1f)
        setOffset(178f, -39f)
        setPivot(35f, 25f)
        sounds = arrayOf(SoundCatalog.nameAt(4))
        val cabin = container.getChildByName("cabin") as DisplayObjectContainer
        val kids = cabin.getChildByName("kids") as DisplayObjectContainer
        // Each of k1 to k7 shows independently with odds 0.8, giving about 5.6 kids on average.
        for (i in 0..6) {
            kids.getChildByName("k" + (i + 1)).visible = Random.nextFloat() < 0.8
        }
    }

    override fun applyTint(dob: DisplayObject) {
        val container = dob as DisplayObjectContainer
        val body = container.getChildByName("body")
        body.colorTransform = bodyTint
        val kids = container.getChildByName("kids") as DisplayObjectContainer
        for (i in 0..6) {
            val kid = kids.getChildByName("k" + (i + 1))
            if (kid.visible) {
                kid.colorTransform = kidTint
            }
        }
        body.colorTransform = bodyTint
    }

    override fun playReaction() {
        // Status 1 plays applause; any other status plays the ouch sound.
        if (status == 1) {
            playSound("bus_applause", 1f)
        } else {
            playSound("bus_ouch", 1f)
        }
    }

    companion object
}
