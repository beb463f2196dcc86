package color

/** Makes colour transforms (four multipliers, then four offsets). */
object ColorTransforms {
    /** Leaves the colours as they are and sets the alpha multiplier: 0 hides, 1 shows fully. */
    fun create(alpha: Float): FloatArray = createColorTransform(alpha)
}
