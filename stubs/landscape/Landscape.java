// Stand-in for the landscape host application: a landscape, with its context and view, into which
// the host loads a life part.
package landscape;

public class Landscape {
    private final LandscapeContext context;
    private final LandscapeView view;
    private LifePart lifePart;

    public Landscape(LandscapeContext context) {
        this.context = context;
        this.view = new LandscapeView(context, this);
    }

    public LandscapeContext getContext() { return context; }

    public LandscapeView getView() { return view; }

    public LifePart getLifePart() { return lifePart; }

    public void setLifePart(LifePart value) { lifePart = value; }
}
