// Stand-in for the landscape host application: the context a landscape hands its parts, with the
// frame clock and the stage.
package landscape;

import rs.core.event.DeltaEvent;
import rs.core.event.Signal;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.Ticker;

public class LandscapeContext {
    private final Stage stage;
    private final Signal<DeltaEvent> onChange = new Signal<>();
    private final Value<String> season = new Value<>("summer");
    private final LandscapeEnvironment environment = new LandscapeEnvironment(season);
    private final Weather weather = new Weather();
    private final Moment moment = new Moment();
    private final Light light = new Light();
    private final Storage storage = new Storage();
    private final LandscapeModel model = new LandscapeModel(this);
    private float windSpeed;
    private int renderMode;

    public LandscapeContext(Stage stage) { this.stage = stage; }

    public Stage getStage() { return stage; }

    public Ticker getTicker() { return stage.getTicker(); }

    /** Told with a LandscapeContextDelta whenever the light, the wind or anything else changes. */
    public Signal<DeltaEvent> getOnChange() { return onChange; }

    public LandscapeEnvironment getEnvironment() { return environment; }

    public Value<String> getSeason() { return season; }

    /** The landscape's facts, such as its season. */
    public LandscapeContext getInfo() { return this; }

    public LandscapeModel getModel() { return model; }

    public Weather getWeather() { return weather; }

    public Moment getMoment() { return moment; }

    public Light getLight() { return light; }

    public Storage getStorage() { return storage; }

    /** Wind speed in metres a second; its sign is the direction it blows (positive to the right). */
    public float getWindSpeed() { return windSpeed; }

    public float v() { return windSpeed; }

    public void setWindSpeed(float value) { windSpeed = value; }

    /** 0 for the normal view; 4 for the one that changes little (a wallpaper). */
    public int getRenderMode() { return renderMode; }

    public void setRenderMode(int value) { renderMode = value; }

    /** The seasons' model: the id of the season now. */
    public LandscapeModel getSeasonModel() { return model.getSeasonModel(); }

    /** Fills a colour transform (four multipliers, then four offsets) with the light at a distance. */
    public void updateColorTransform(float[] ct, float distance) { updateColorTransform(ct, distance, "ground"); }

    /**
     * Fills a colour transform with the light of a layer at a distance. The stand-in leaves out the
     * haze: the "snow" layer gives the white glow snow adds (offsets only), every other layer the
     * light's colour.
     */
    public void updateColorTransform(float[] ct, float distance, String layer) {
        float[] color = environment.getLightColor();
        boolean snow = "snow".equals(layer);
        for (int i = 0; i < 3; i++) {
            ct[i] = snow ? 1f : color[i];
            ct[4 + i] = snow ? color[i] * 0.2f : 0f;
        }
        ct[3] = 1f;
        ct[7] = 0f;
    }
}
