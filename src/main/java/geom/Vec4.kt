/*
 * Holds four components; built from a Vec3, it copies x, y, z and adds w.
 */
package geom

class Vec4(x: Float, y: Float, z: Float, w: Float) : FloatVector(floatArrayOf(x, y, z, w)) {
    constructor(v: Vec3, w: Float) : this(v.toArray()[0], v.toArray()[1], v.toArray()[2], w)
}
