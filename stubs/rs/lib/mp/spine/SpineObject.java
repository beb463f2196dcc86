// Stand-in for the spine animation runtime (rs.lib.mp.spine): a skeleton with its animation state,
// its colour transforms and the other skeletons attached to its slots.
package rs.lib.mp.spine;

import loader.SpineLoader;
import java.util.HashMap;
import java.util.Map;
import rs.core.event.Signal;
import rs.lib.mp.pixi.DisplayObject;

public class SpineObject extends DisplayObject {
    private final Object context;
    private final Object loader;
    private final SpineAnimationState state = new SpineAnimationState(this);
    private final SpineSkeleton skeleton = new SpineSkeleton();
    private final Map<String, float[]> slotColorTransforms = new HashMap<>();
    private final Map<String, SpineObject> slotSkeletons = new HashMap<>();
    private final Signal<SpineObject> onPostUpdate = new Signal<>();
    private String skeletonFile;
    private boolean playing = true;
    private boolean useCulling = true;
    private float defaultMix;

    /** A spine object made with a SpineLoader is played on that loader's frames. */
    public SpineObject(Object context, Object loader) {
        this.context = context;
        this.loader = loader;
        if (loader instanceof SpineLoader) ((SpineLoader) loader).add(this);
    }

    public SpineObject() { this(null, null); }

    public Object getContext() { return context; }

    public SpineAnimationState getState() { return state; }

    public SpineSkeleton getSkeleton() { return skeleton; }

    /** Loads another skeleton: its animations start again from nothing. The same one keeps its tracks. */
    public void setSkeleton(String file) {
        if (file != null && file.equals(skeletonFile)) return;
        skeletonFile = file;
        state.clearTracks();
    }

    /** The stand-in has no files to wait for, so a skeleton is ready at once. */
    public boolean isLoaded() { return !isDisposed(); }

    public boolean isPlaying() { return playing; }

    public void setPlaying(boolean value) { playing = value; }

    public boolean getUseCulling() { return useCulling; }

    public void setUseCulling(boolean value) { useCulling = value; }

    public float getDefaultMix() { return defaultMix; }

    public void setDefaultMix(float value) { defaultMix = value; }

    public Signal<SpineObject> getOnPostUpdate() { return onPostUpdate; }

    public SpineTrackEntry setAnimation(int trackIndex, String name, boolean loop, boolean queue) {
        return queue ? state.addAnimation(trackIndex, name, loop, 0f) : state.setAnimation(trackIndex, name, loop);
    }

    public SpineTrackEntry setAnimation(int trackIndex, String name, boolean loop) {
        return setAnimation(trackIndex, name, loop, false);
    }

    public void update(float dt) {
        if (isDisposed()) return;
        if (playing) state.update(dt);
        for (SpineObject child : slotSkeletons.values()) child.update(dt);
        onPostUpdate.dispatch(this);
    }

    public void setAttachment(String slot, String name) { skeleton.setAttachment(slot, name); }

    /** Sets a slot's transform, or with multiply the transform combined with the object's own. */
    public void setSlotColorTransform(String slot, float[] transform, boolean multiply) {
        float[] result = transform.clone();
        float[] colorTransform = requestColorTransform();
        if (multiply) {
            for (int i = 0; i < 4; i++) result[i] = transform[i] * colorTransform[i];
            for (int i = 4; i < 8; i++) result[i] = transform[i] + colorTransform[i];
        }
        slotColorTransforms.put(slot, result);
    }

    public void setSlotColorTransform(String slot, float[] transform) { setSlotColorTransform(slot, transform, false); }

    public float[] getSlotColorTransform(String slot) { return slotColorTransforms.get(slot); }

    public void setColorTransform(float[] transform) { super.setColorTransform(transform.clone()); }

    public void applyColorTransform() {
        for (SpineObject child : slotSkeletons.values()) child.setColorTransform(requestColorTransform());
    }

    public void attachSkeletonToSlot(String slot, String bone, float x, float y, float angle, float startX, float startY,
                                     float offsetX, float offsetY, float scale, boolean enabled, SpineObject spineObject) {
        slotSkeletons.put(slot, spineObject);
    }

    /** Shows a named item (a picture, not a skeleton) on the slot's bone; nothing is drawn here. */
    public void attachItemToSlot(String slot, String bone, float x, float y, float angle, float startX, float startY,
                                 float offsetX, float offsetY, float scale, boolean enabled, String itemName) {
    }

    /** Takes the skeleton or item attached to the slot off it. */
    public void removeSkeletonFromSlot(String slot) {
        slotSkeletons.remove(slot);
    }

    @Override
    public void dispose() {
        super.dispose();
        state.clearTracks();
    }
}
