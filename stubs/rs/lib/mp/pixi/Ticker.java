// Stand-in for the display tree and renderer (rs.lib.mp.pixi): the frame clock. The host advances
// it; every listener gets the frame's length in milliseconds.
package rs.lib.mp.pixi;

import rs.core.event.Signal;

public class Ticker {
    private final Signal<Long> onTick = new Signal<>();
    private long timeMs;

    public Signal<Long> getOnTick() { return onTick; }

    public long getTimeMs() { return timeMs; }

    public void advance(long deltaMs) {
        timeMs += deltaMs;
        onTick.dispatch(deltaMs);
    }


    /** The time on the clock, in seconds. */
    public float z() { return timeMs / 1000f; }
}
