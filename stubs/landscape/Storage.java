// Stand-in for the landscape host application: the options the landscape keeps between runs,
// held in memory.
package landscape;

import java.util.HashMap;
import java.util.Map;

public class Storage {
    private final Map<String, Long> timestamps = new HashMap<>();

    /** Stores the time now (milliseconds since 1970) under the key. */
    public void setGmtTimestamp(String key) { timestamps.put(key, System.currentTimeMillis()); }

    /** The stored time, or 0 (long ago) when none is stored. */
    public long getTimestamp(String key) { return timestamps.getOrDefault(key, 0L); }
}
