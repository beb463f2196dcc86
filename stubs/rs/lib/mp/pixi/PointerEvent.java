// Stand-in for the display tree and renderer (rs.lib.mp.pixi): a tap on the screen.
package rs.lib.mp.pixi;

public class PointerEvent {
    private final float x;
    private final float y;

    public PointerEvent(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() { return x; }

    public float getY() { return y; }
}
