// Stand-in for the landscape host application: what changed in the landscape's context.
package context;

public class LandscapeContextDelta {
    /** Everything changed, as when the landscape was first shown. */
    public boolean all;
    /** The light changed. */
    public boolean light;
    /** The wind changed. */
    public boolean wind;

    public LandscapeContextDelta(boolean all, boolean light, boolean wind) {
        this.all = all;
        this.light = light;
        this.wind = wind;
    }
}
