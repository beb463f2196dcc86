// Stand-in for the landscape host application: the landscape's season and light.
package landscape;

public class LandscapeEnvironment {
    private String seasonId = "summer";
    private float[] lightColor = {1f, 1f, 1f};
    private float[] airColor = {0.8f, 0.85f, 0.9f};
    private float hazePerMeter = 0.002f;

    public String getSeasonId() { return seasonId; }

    public void setSeasonId(String value) { seasonId = value; }

    /** The light's colour, red, green and blue from 0 to 1. */
    public float[] getLightColor() { return lightColor; }

    public void setLightColor(float[] value) { lightColor = value; }

    public float[] getAirColor() { return airColor; }

    public float getHazePerMeter() { return hazePerMeter; }
}
