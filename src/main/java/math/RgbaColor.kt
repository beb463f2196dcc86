package math

/** A colour with alpha, each part from 0 to 1. */
data class RgbaColor(val r: Float, val g: Float, val b: Float, val a: Float)
