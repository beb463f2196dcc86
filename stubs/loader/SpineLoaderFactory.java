// Stand-in for the spine runtime's loader (loader): makes the loader of a renderer.
package loader;

import rs.lib.mp.pixi.Renderer;

public final class SpineLoaderFactory {
    private SpineLoaderFactory() {}

    /** The loader of the renderer's stage, which plays every spine object on the stage. */
    public static SpineLoader create(Renderer renderer) { return renderer.getStage().getSpineLoader(); }
}
