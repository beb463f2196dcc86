// Stand-in for the landscape host application: the landscape's season and light.
package landscape;

public class LandscapeEnvironment {
    private final Value<String> season;
    private float[] lightColor = {1f, 1f, 1f};
    private final float[] airColor = {0.8f, 0.85f, 0.9f};
    private final float hazePerMeter = 0.002f;

    public LandscapeEnvironment(Value<String> season) { this.season = season; }

    public String getSeasonId() { return season.getValue(); }

    /** The light's colour, red, green and blue from 0 to 1. */
    public float[] getLightColor() { return lightColor; }

    public void setLightColor(float[] value) { lightColor = value; }

    public float[] getAirColor() { return airColor; }

    public float getHazePerMeter() { return hazePerMeter; }
}
