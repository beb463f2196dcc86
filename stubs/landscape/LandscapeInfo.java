// Stand-in for the landscape host application: the facts of a landscape, such as its size.
package landscape;

public class LandscapeInfo {
    private float width = 1280f;

    /** The width of the landscape, in world units. */
    public float getWidth() { return width; }

    public void setWidth(float value) { width = value; }
}
