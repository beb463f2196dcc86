// Stand-in for the landscape host application: the weather the host hands to the landscape - the
// sky, the temperature and how warm it feels, and whether it rains.
package landscape;

import rs.core.event.DeltaEvent;
import rs.core.event.Signal;

public class Weather {
    /** The sky: its clouds (by id), whether fog is there and whether it rains. */
    public static class Sky {
        private final Value<String> clouds = new Value<>("clear");
        private final Fog fog = new Fog();
        private boolean raining;
        private final Signal<DeltaEvent> onChange = new Signal<>();

        public Clouds getClouds() { return new Clouds(clouds.getValue()); }

        public void setClouds(String id) { clouds.setValue(id); }

        public Fog getFog() { return fog; }

        public boolean isRaining() { return raining; }

        public void setRaining(boolean value) { raining = value; }

        public Signal<DeltaEvent> getOnChange() { return onChange; }
    }

    public static class Clouds {
        private final String id;

        public Clouds(String id) { this.id = id; }

        public String getId() { return id; }
    }

    public static class Fog {
        private boolean present;

        public boolean isPresent() { return present; }

        public void setPresent(boolean value) { present = value; }
    }

    public static class Comfort {
        private final Value<Float> feelsLike = new Value<>(null);

        public Value<Float> getFeelsLike() { return feelsLike; }
    }

    /** What falls from the sky now. */
    public class Precipitation {
        public boolean isRain() { return sky.isRaining(); }
    }

    private final Sky sky = new Sky();
    private final Value<Float> temperature = new Value<>(null);
    private final Comfort comfort = new Comfort();
    private final Precipitation precipitation = new Precipitation();
    private final Signal<Object> onChange = new Signal<>();

    public Sky getSky() { return sky; }

    public Value<Float> getTemperature() { return temperature; }

    public Comfort getComfort() { return comfort; }

    /** The weather at this moment: the stand-in only knows the current weather. */
    public Weather getCurrent() { return this; }

    public Precipitation getPrecipitation() { return precipitation; }

    public Signal<Object> getOnChange() { return onChange; }

    /** Sets the rain and tells the listeners. */
    public void setRaining(boolean value) {
        sky.setRaining(value);
        onChange.dispatch(this);
    }
}
