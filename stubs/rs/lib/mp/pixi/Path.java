// Stand-in for the display tree and renderer (rs.lib.mp.pixi): a line through points, drawn with a
// width, a colour or a texture. Nothing is drawn; it keeps its points and looks.
package rs.lib.mp.pixi;

import geom.Vec2;

public class Path extends DisplayObject {
    private final boolean textured;
    private int color = 0xffffff;
    private float width = 1f;
    private int smoothing;
    private Vec2[] points = new Vec2[0];
    private float length;
    private Object texture;

    public Path(boolean textured) { this.textured = textured; }

    public Path() { this(false); }

    /** Whether the line is drawn with a texture rather than a colour. */
    public boolean isTextured() { return textured; }

    public int getColor() { return color; }

    public void setColor(int value) { color = value; }

    /** Sets the width of the line. */
    public void s(float value) { width = value; }

    public float getLineWidth() { return width; }

    /** Sets how many segments each stretch between two points is smoothed into. */
    public void q(int value) { smoothing = value; }

    public int getSmoothing() { return smoothing; }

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
    public void r(Object value) { texture = value; }

    public Object getTexture() { return texture; }
}
