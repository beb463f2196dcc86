// Stand-in for the landscape host application: the view of a landscape that its parts draw into.
package landscape;

import rs.lib.mp.pixi.Stage;

public class LandscapeView {
    private final LandscapeContext context;
    private final Landscape landscape;

    public LandscapeView(LandscapeContext context, Landscape landscape) {
        this.context = context;
        this.landscape = landscape;
    }

    public LandscapeContext getContext() { return context; }

    public Stage getStage() { return context.getStage(); }

    public Landscape getLandscape() { return landscape; }


    public LandscapeModel getModel() { return context.getModel(); }

    public Weather.Sky getSky() { return context.getWeather().getSky(); }

    /** The part of the landscape on the screen: the view itself in the stand-in. */
    public LandscapeView getViewport() { return this; }


    /** The stage the view draws on; the same as getStage(). */
    public Stage V() { return getStage(); }

    /** The root of the view's display tree: its stage. */
    public Stage root() { return getStage(); }

    /** The view's frame clock. */
    public rs.lib.mp.pixi.Ticker X() { return context.getTicker(); }

    /** The thread the view's work runs on. */
    public threading.MainThread getThread() { return threading.ThreadUtil.mainThread(); }


    /** The light the stage is lit by. */
    public lighting.Lighting getLighting() { return getStage().getLight(); }
}
