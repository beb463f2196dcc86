// Stand-in for the spine animation runtime (rs.lib.mp.spine). No skeleton data exists: every
// animation name asked for is known and lasts ANIMATION_DURATION seconds, so tracks start, advance
// with time and complete; the few named events the life part waits for are listed in EVENTS.
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class SpineAnimationState {
    public static final int START = 0;
    public static final int INTERRUPT = 1;
    public static final int END = 2;
    public static final int COMPLETE = 3;
    public static final int DISPOSE = 4;
    public static final int EVENT = 5;

    /** Length in seconds of every animation of the stand-in. */
    public static float ANIMATION_DURATION = 1f;

    /**
     * The named events of the animations, as the skeleton data would hold them: an animation's
     * name to its events, each the time in seconds at which it fires and its name. Animations not
     * named here have none.
     */
    public static final Map<String, Map<Float, String>> EVENTS = new HashMap<>();

    static {
        // Grandpa lets go of the stick halfway through his throw (the game with the dog).
        EVENTS.put("dog/throw_stick", new TreeMap<>(Map.of(0.5f, "stick")));
    }

    /** When set, told of every animation that starts on a track. */
    public static Function1<String, Unit> trace;

    private final SpineObject owner;
    private final Map<Integer, SpineTrackEntry> tracks = new TreeMap<>();
    private float timeScale = 1f;

    public SpineAnimationState(SpineObject owner) { this.owner = owner; }

    public boolean hasAnimation(String name) { return name != null && !name.isEmpty(); }

    public float getAnimationDuration(String name) { return hasAnimation(name) ? ANIMATION_DURATION : 0f; }

    public float getTimeScale() { return timeScale; }

    public void setTimeScale(float value) { timeScale = value; }

    public SpineTrackEntry getCurrent(int trackIndex) { return tracks.get(trackIndex); }

    public SpineTrackEntry setAnimation(int trackIndex, String name, boolean loop) {
        SpineTrackEntry entry = new SpineTrackEntry(this, trackIndex, name, loop, getAnimationDuration(name));
        replace(trackIndex, entry);
        return entry;
    }

    /** Queues the animation after the last one on the track; it starts delay seconds after that one began, or when it ends if the delay is not positive. */
    public SpineTrackEntry addAnimation(int trackIndex, String name, boolean loop, float delay) {
        SpineTrackEntry entry = new SpineTrackEntry(this, trackIndex, name, loop, getAnimationDuration(name));
        entry.delay = delay;
        SpineTrackEntry last = tracks.get(trackIndex);
        if (last == null) {
            replace(trackIndex, entry);
        } else {
            while (last.next != null) last = last.next;
            last.next = entry;
        }
        return entry;
    }

    public SpineTrackEntry addEmptyAnimation(int trackIndex, float mixDuration, float delay) {
        SpineTrackEntry entry = addAnimation(trackIndex, "", false, delay);
        entry.setMixDuration(mixDuration);
        return entry;
    }

    public void setEmptyAnimations(float mixDuration) {
        // The mix is ignored and tracks end at once; the spine runtime fades each out to the setup
        // pose over mixDuration.
        for (Integer index : new ArrayList<>(tracks.keySet())) clearTrack(index);
    }

    public void clearTrack(int trackIndex) {
        SpineTrackEntry old = tracks.remove(trackIndex);
        if (old != null) old.fire(END, "");
    }

    public void clearTracks() { setEmptyAnimations(0f); }

    private void replace(int trackIndex, SpineTrackEntry entry) {
        SpineTrackEntry old = tracks.get(trackIndex);
        if (old != null) {
            old.fire(INTERRUPT, "");
            old.fire(END, "");
        }
        if (entry.getAnimationName().isEmpty()) {
            tracks.remove(trackIndex);
            return;
        }
        tracks.put(trackIndex, entry);
        if (trace != null) {
            String who = owner == null || owner.getName().isEmpty() ? "spine" : owner.getName();
            trace.invoke(who + " track " + trackIndex + ": " + entry.getAnimationName() + (entry.getLoop() ? " (loop)" : ""));
        }
        entry.fire(START, "");
    }

    public void update(float dt) {
        for (Map.Entry<Integer, SpineTrackEntry> item : new ArrayList<>(tracks.entrySet())) {
            SpineTrackEntry entry = item.getValue();
            entry.advance(dt * timeScale);
            SpineTrackEntry next = entry.next;
            if (next == null || tracks.get(item.getKey()) != entry) continue;
            // A non-positive delay means the end here; the spine runtime starts at the end less
            // the mix plus the delay, so -0.2 starts 0.2 s early.
            float startAt = next.delay > 0f ? next.delay : entry.getTrackDuration();
            if (entry.getTrackTime() >= startAt) {
                if (next.getAnimationName().isEmpty()) {
                    clearTrack(item.getKey());
                } else {
                    replace(item.getKey(), next);
                }
            }
        }
    }
}
