package app.character

/** Depths of the house's door: where characters come out and go in. */
object ZLayers {
    /** World z of the doorstep. */
    fun worldZ(): Float = 455f

    /** Pseudo depth that draws a figure in front of the door while it passes through. */
    fun pseudoOffset(): Float = 1000f
}
