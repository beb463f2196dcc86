// Stand-in for the display tree and renderer (rs.lib.mp.pixi): a line through points, drawn with a
// width, a colour or a texture. Nothing is drawn; it keeps its points and colour.
package rs.lib.mp.pixi;

import geom.Vec2;

public class Path extends DisplayObject {
    private int color = 0xffffff;
    private Vec2[] points = new Vec2[0];
    private float length;

    /** A line drawn with a texture, when textured, rather than a colour. */
    public Path(boolean textured) {}

    public Path() { this(false); }

    public int getColor() { return color; }

    public void setColor(int value) { color = value; }

    /** Sets the width of the line. */
    public void s(float value) {}

    /** Sets how many segments each stretch between two points is smoothed into. */
    public void q(int value) {}

    /** Sets the points; the line's length is taken as they lie now. */
    public void p(Vec2[] value) {
        points = value;
        length = 0f;
        for (int i = 1; i < value.length; i++) length += value[i].sub(value[i - 1]).length();
    }

    /** The points; setting an element moves that point. */
    public Vec2[] m() { return points; }

    /** The length of the line through the points as they were set, however they have moved since. */
    public float n() { return length; }

    /** Sets the texture. */
    public void r(Object value) {}
}
