// Stand-in for the spine animation runtime (rs.lib.mp.spine): one animation playing on a track.
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

public class SpineTrackEntry {
    private final SpineAnimationState state;
    private final int trackIndex;
    private final String animationName;
    private final float trackDuration;
    private boolean loop;
    private boolean reverse;
    private float trackTime;
    private float alpha = 1f;
    private float timeScale = 1f;
    private float mixDuration;
    float delay;
    SpineTrackEntry next;
    private Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> listener;
    private final List<Function0<Unit>> onComplete = new ArrayList<>();
    private int completions;

    SpineTrackEntry(SpineAnimationState state, int trackIndex, String animationName, boolean loop, float trackDuration) {
        this.state = state;
        this.trackIndex = trackIndex;
        this.animationName = animationName;
        this.loop = loop;
        this.trackDuration = trackDuration;
    }

    public int getTrackIndex() { return trackIndex; }

    public String getAnimationName() { return animationName; }

    public float getTrackDuration() { return trackDuration; }

    public float getTrackTime() { return trackTime; }

    public void setTrackTime(float value) { trackTime = value; }

    /** True once the animation has played through at least once, looping or not. */
    public boolean isComplete() { return trackTime >= trackDuration; }

    public float getTrackRemainingTime() { return Math.max(0f, trackDuration - trackTime); }

    /** Where the played part of the animation starts and ends, in seconds: the whole animation. */
    public float getAnimationStart() { return 0f; }

    public float getAnimationEnd() { return trackDuration; }

    public boolean getLoop() { return loop; }

    public void setLoop(boolean value) { loop = value; }

    public boolean getReverse() { return reverse; }

    /**
     * The value is only stored, and time always runs forward here; the spine runtime plays a
     * reversed entry backwards.
     */
    public void setReverse(boolean value) { reverse = value; }

    public float getAlpha() { return alpha; }

    public void setAlpha(float value) { alpha = value; }

    public float getTimeScale() { return timeScale; }

    public void setTimeScale(float value) { timeScale = value; }

    public float getMixDuration() { return mixDuration; }

    /**
     * The value is only stored, and no mixing happens here; the spine runtime blends the previous
     * entry out over this time.
     */
    public void setMixDuration(float value) { mixDuration = value; }

    public float getDelay() { return delay; }

    /** The listener gets the state, the event type (see SpineAnimationState), this entry and the event's name. */
    public Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> getListener() { return listener; }

    public void setListener(Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> value) { listener = value; }

    public void removeListener() {
        listener = null;
        onComplete.clear();
    }

    public void runOnComplete(Function0<Unit> action) { onComplete.add(action); }

    void fire(int type, String eventName) {
        if (listener != null) listener.invoke(state, type, this, eventName);
        if (type == SpineAnimationState.COMPLETE) {
            for (Function0<Unit> action : new ArrayList<>(onComplete)) action.invoke();
        }
    }

    /** Advances the entry, firing one complete event each time the animation reaches its end. */
    void advance(float dt) {
        float before = trackTime;
        trackTime += dt * timeScale;
        fireEvents(before);
        int played = trackDuration <= 0f ? 1 : (int) (trackTime / trackDuration);
        int due = loop ? played : Math.min(played, 1);
        while (completions < due) {
            completions++;
            fire(SpineAnimationState.COMPLETE, "");
        }
    }

    /** Fires the named events of the animation (SpineAnimationState.EVENTS) whose time came since the track time given. */
    private void fireEvents(float before) {
        Map<Float, String> events = SpineAnimationState.EVENTS.get(animationName);
        if (events == null || trackDuration <= 0f) return;
        for (int lap = (int) (before / trackDuration); lap * trackDuration < trackTime && (loop || lap == 0); lap++) {
            for (Map.Entry<Float, String> event : events.entrySet()) {
                float at = lap * trackDuration + event.getKey();
                if (at > before && at <= trackTime) fire(SpineAnimationState.EVENT, event.getValue());
            }
        }
    }

    @Override
    public String toString() { return trackIndex + ":" + animationName; }
}
