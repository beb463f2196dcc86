// Stand-in for the landscape host application: what the landscape view shows - the weather, the
// season and the time.
package landscape;

public class LandscapeModel {
    private final LandscapeContext context;
    private final Value<Long> time = new Value<>(System.currentTimeMillis());

    public LandscapeModel(LandscapeContext context) { this.context = context; }

    public Weather getWeather() { return context.getWeather(); }

    public Value<String> getSeason() { return context.getSeason(); }

    /** The seasons' model: the id of the season now. */
    public LandscapeModel getSeasonModel() { return this; }

    public String currentId() { return context.getSeason().getValue(); }

    /** The landscape's time, in milliseconds since 1970. */
    public Value<Long> getTime() { return time; }

    /** The id of the season now. */
    public String getSeasonId() { return currentId(); }
}
