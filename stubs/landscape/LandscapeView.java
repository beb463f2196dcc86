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
}
