package character

import app.character.ZLayers

/** Depths of the village's layout that scenes place their figures by. */
object LayoutConstants {
    /** Pseudo depth of the house's doorway; a figure one above it draws in front of the door. */
    fun basePseudoZ(): Float = ZLayers.pseudoOffset()
}
