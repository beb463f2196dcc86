// Stand-in for the landscape host application: the view the host hands the animals of a life part,
// the landscape's view with the renderer that draws it.
package landscape;

import rs.lib.mp.pixi.Renderer;

public class CatView extends LandscapeView {
    private final Renderer renderer;

    public CatView(LandscapeContext context, Landscape landscape) {
        super(context, landscape);
        renderer = new Renderer(context.getStage());
    }

    public CatView(LandscapeView view) { this(view.getContext(), view.getLandscape()); }

    public Renderer renderer() { return renderer; }
}
