// Stand-in for the landscape host application: the landscape's daylight.
package landscape;

public class Light {
    private boolean night;

    public boolean isNight() { return night; }

    public void setNight(boolean value) { night = value; }
}
