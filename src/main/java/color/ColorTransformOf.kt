package color

/** A colour transform that keeps the colours and sets the alpha multiplier. */
fun colorTransform(alpha: Float): FloatArray = createColorTransform(alpha)
