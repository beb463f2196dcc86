package village.symbols

import color.createColorTransform
import roads.StreetLife
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import sound.Sound

/**
 * A vehicle or figure that drives on the streets, drawn from the art named [symbolName] in the
 * street life's library. Subclasses set it up, tint its parts and react with a sound.
 */
abstract class VillageSymbol(val streetLife: StreetLife, val symbolName: String) {
    /** The symbol's art; each child is one part that [applyTint] colours. */
    val container: DisplayObjectContainer = streetLife.buildSymbol(symbolName)
    var width = 0f
    var height = 0f
    var scaleX = 1f
    var scaleY = 1f
    var offsetX = 0f
    var offsetY = 0f
    var pivotX = 0f
    var pivotY = 0f

    /** How far the symbol is from the viewer, in the landscape's units. */
    var distance = 0f

    /** The names of the sounds the street plays while the symbol passes. */
    var sounds: Array<String> = emptyArray()

    /** What happened to the symbol last; [playReaction] answers it. */
    var status = 0

    /** The light on the body, four multipliers then four offsets. */
    val bodyTint = createColorTransform()

    /** The light on the people inside, a little shaded by the cabin. */
    val kidTint = createColorTransform()

    /** The reaction sound playing now. */
    var reactionSound: Sound? = null
        private set

    fun setScale(x: Float, y: Float) {
        scaleX = x
        scaleY = y
    }

    fun setOffset(x: Float, y: Float) {
        offsetX = x
        offsetY = y
    }

    fun setPivot(x: Float, y: Float) {
        pivotX = x
        pivotY = y
    }

    /** Takes the landscape's light at the symbol's distance and tints every part with it. */
    fun updateLight() {
        // bodyTint is filled first, because kidTint is derived from it.
        streetLife.context.updateColorTransform(bodyTint, distance)
        for (i in 0 until 8) {
            // Only the first three multipliers are shaded, by 0.8; the fourth and the offsets are
            // copied. A multiplier of 1.0 becomes 0.8.
            kidTint[i] = if (i < 3) bodyTint[i] * CABIN_SHADE else bodyTint[i]
        }
        // Every child goes through applyTint, so a subclass chooses which parts take kidTint.
        for (part in container.children) {
            applyTint(part)
        }
    }

    /** Colours one part of the art; by default the whole part gets the body's light. */
    open fun applyTint(dob: DisplayObject) {
        dob.colorTransform = bodyTint
    }

    /** Answers the [status] with a sound; by default the symbol stays silent. */
    open fun playReaction() {
    }

    /** Plays a reaction sound, stopping the one before. */
    fun playSound(name: String, volume: Float): Sound {
        // Only the latest reaction sound is tracked, so the one before is stopped first.
        reactionSound?.stop()
        // A new Sound each time, not one shared through SoundManager.
        return Sound(name).also {
            it.volume = volume
            it.play()
            reactionSound = it
        }
    }

    private companion object {
        const val CABIN_SHADE = 0.8f
    }
}
