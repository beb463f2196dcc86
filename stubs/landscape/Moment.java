// Stand-in for the landscape host application: the moment the landscape shows, in its local time.
package landscape;

public class Moment {
    private long localTime = 12L * 3600_000L;

    /** Milliseconds since the local midnight. */
    public long getLocalTime() { return localTime; }

    public void setLocalTime(long value) { localTime = value; }
}
