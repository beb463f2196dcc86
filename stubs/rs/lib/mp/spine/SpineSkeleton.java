// Stand-in for the spine animation runtime (rs.lib.mp.spine): a skeleton's skin and the
// attachments shown in its slots, kept as names.
package rs.lib.mp.spine;

import java.util.HashMap;
import java.util.Map;

public class SpineSkeleton {
    private String skin = "default";
    private final Map<String, String> attachments = new HashMap<>();

    public String getSkin() { return skin; }

    public void setSkin(String name) { skin = name; }

    public void setToSetupPose() { attachments.clear(); }

    public void setAttachment(String slot, String name) { attachments.put(slot, name); }

    public String getAttachment(String slot) { return attachments.get(slot); }
}
