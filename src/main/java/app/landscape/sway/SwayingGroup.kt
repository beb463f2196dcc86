/*
 * Makes a group of display objects sway in the wind. The child named "block_mc" (or the whole
 * group if there is none) is the main part, and every other child except "p_mc" sways as a
 * separate part; each part starts at a random phase. setWind turns wind speed into amplitudes and
 * frequencies. animate advances each part's phase and applies a sine offset. render passes the
 * landscape color transform and a snow-or-blank offset to every part.
 */
package app.landscape.sway

import color.createColorTransform
import core.Interpolation
import debug.LogFlags
import hash.NameHash
import landscape.LandscapeContext
import landscape.LandscapeDelta
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import kotlin.math.PI
import kotlin.math.abs
import kotlin.random.Random

class SwayingGroup(private val landscapeContext: LandscapeContext, groupMc: Container, swayStrength: Float) {
    private var windAngle: kotlin.Float = 0f
    private var amplitude: kotlin.Float = 0f
    private var childAmplitude: kotlin.Float = 0f
    private var strength = 1f
    private var frequency = 1f
    private var childFrequency = 1f
    private val offset = createColorTransform()
    private val mainSway: SwayPart
    private val childSways = ArrayList<SwayPart>()

    init {
        strength = swayStrength
        var blockMc: DisplayObject? = null
        var mcHash = NameHash.of("block_mc")
        for (mc in groupMc.children) {
            if (mc.nameHash == mcHash) {
                blockMc = mc
                break
            }
        }

        // Every other child except the block and "p_mc" sways on its own
        var staticParts = ArrayList<DisplayObject>()
        for (i in 0 until (groupMc.children.size)) {
            val child = groupMc.getChildAt(i)
            if (child == blockMc) continue
            if (child.name == "p_mc") continue
            staticParts.add(child)
        }
        for (staticChild in staticParts) {
            val b = SwayPart(staticChild)
            b.angle = (Random.nextFloat() * 2 * PI).toFloat()
            childSways.add(b)
        }
        mainSway = SwayPart((blockMc as Container?) ?: groupMc)
        mainSway.angle = (Random.nextFloat() * 2 * PI).toFloat()
        refresh()
    }

    fun dispose() {

    }

    fun update(delta: LandscapeDelta) {
        // A full or wind change rereads the wind and redraws; a light-only change just redraws
        // with the current sway settings.
        if (delta.all || delta.wind) {
            refresh()
        } else if (delta.light) {
            render()
        }
    }

    fun setWind(angle: kotlin.Float) {
        // An unchanged wind value skips recomputing the sway settings.
        if (windAngle == angle) return

        windAngle = angle
        val absAngle = abs(angle)
        // Below 5 the main part does not sway. For example, speed 7.5 maps to f = 1 degree, so
        // amplitude is π/180 × strength radians and frequency is 0.625 × strength.
        val f = if (absAngle < 5) 0.0F else Interpolation.map(absAngle, 5.0f, 10.0f, 0.0f, 2f)
        amplitude = (f * Math.PI / 180.0 * (strength)).toFloat()
        // Child amplitude is a fixed 5 degrees scaled by strength, so it does not vary with wind
        // speed.
        childAmplitude = (5 * Math.PI / 180.0 * (strength)).toFloat()

        frequency = Interpolation.map(absAngle, 5.0F, 10.0f, 0.5f, 0.75f) * strength
        childFrequency = Interpolation.map(absAngle, 5.0F, 10.0f, 1f, 1.5f) * strength
    }

    fun animate() {
        // Phase step grows with wind speed, so zero wind freezes every part's phase.
        val dist = Math.abs(windAngle) / LogFlags.speedUnit
        mainSway.angle = (mainSway.angle + frequency * dist * Math.PI / 180.0).toFloat()
        var offset = (Math.sin(mainSway.angle.toDouble()) * amplitude).toFloat()
        mainSway.setOffset(offset)
        val dAngle = (dist * childFrequency * Math.PI / 180.0).toFloat()
        val n = childSways.size
        for (i in 0 until n) {
            val part = childSways[i]
            part.angle = part.angle + dAngle
            offset = (Math.sin(part.angle.toDouble()) * childAmplitude).toFloat()
            part.setOffset(offset)
        }
    }


    private fun refresh() {
        setWind(landscapeContext.getWindSpeed())
        render()
    }

    private fun render() {
        var m = Stage.getInstance().requestColorTransform()
        landscapeContext.updateColorTransform(m, 400.0F)
        // In winter the offset takes the snow tint; otherwise it is reset to a fresh default
        // transform.
        if (landscapeContext.getSeasonModel().getSeasonId() == "winter") {
            landscapeContext.updateColorTransform(offset, 400.0F, "snow")
        } else {
            createColorTransform().copyInto(offset)
        }
        mainSway.update(m, offset)
        val n = childSways.size
        for (i in 0 until n) {
            childSways[i].update(m, offset)
        }

    }
}
