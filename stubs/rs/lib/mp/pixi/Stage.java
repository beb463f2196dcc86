// Stand-in for the display tree and renderer (rs.lib.mp.pixi): the root of the display tree, with
// the frame clock and the size of the screen.
package rs.lib.mp.pixi;

public class Stage extends DisplayObjectContainer {
    private static Stage instance;
    private final Ticker ticker = new Ticker();
    private final lighting.Lighting light = new lighting.Lighting(this);
    private float width = 1280f;
    private float height = 720f;

    public Stage() { instance = this; }

    public static Stage getInstance() {
        if (instance == null) new Stage();
        return instance;
    }

    public Ticker getTicker() { return ticker; }

    public float getWidth() { return width; }

    public void setWidth(float value) { width = value; }

    public float getHeight() { return height; }

    public void setHeight(float value) { height = value; }

    // The light's colour transform for the whole stage is the display object's own.

    private loader.SpineLoader spineLoader;

    /** The loader that plays the spine objects made for this stage, on the stage's frame clock. */
    public loader.SpineLoader getSpineLoader() {
        if (spineLoader == null || spineLoader.isDisposed()) spineLoader = new loader.SpineLoader(ticker);
        return spineLoader;
    }


    /** The stage's light, to apply to the colours of what stands in it. */
    public lighting.Lighting getLight() { return light; }
}
