// Stand-in for the display tree and renderer (rs.lib.mp.pixi): a convex polygon filled with a
// colour or a texture. Nothing is drawn; it keeps its colour and vertices.
package rs.lib.mp.pixi;

import geom.Vec2;

public class Convex extends DisplayObject {
    private int color = 0xffffff;
    private Vec2[] vertices = new Vec2[0];

    public int getColor() { return color; }

    public void setColor(int value) { color = value; }

    /** Sets the vertices, in the shape's own frame. */
    public void l(Vec2[] value) { vertices = value; }

    /** The vertices. */
    public Vec2[] k() { return vertices; }

    /** Sets the texture coordinates of the vertices. */
    public void n(Vec2[] value) {}

    /** Sets the texture. */
    public void m(Object value) {}
}
