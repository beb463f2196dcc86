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


    /** The options the landscape keeps between runs. */
    public Storage getOptions() { return context.getStorage(); }

    private final LandscapeInfo info = new LandscapeInfo();

    /** The landscape's facts, such as its width. */
    public LandscapeInfo getInfo() { return info; }


    /** The folder the landscape's files are loaded from. */
    public String d0() { return "landscape"; }

    /** Asks the host to draw the landscape afresh; nothing is drawn here. */
    public void f0() {}
}
