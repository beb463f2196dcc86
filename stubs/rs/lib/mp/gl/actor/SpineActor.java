// Stand-in for the display tree and renderer (rs.lib.mp.gl.actor): an actor whose content is a
// spine object.
package rs.lib.mp.gl.actor;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.spine.SpineObject;

public class SpineActor extends BaseActor {
    public SpineActor(DisplayObject content) { super(content); }

    /** The spine content, or null once the content has been replaced by something else. */
    public SpineObject getSpineObject() {
        return getContent() instanceof SpineObject ? (SpineObject) getContent() : null;
    }


    // What the renderer loads for the body: the stand-in keeps the names and plays the default
    // animation; the setters under several names are the ones the actors' code calls.
    private String atlasName;
    private String skinName;
    private String skeletonName;
    private String[] skeletonFiles = new String[0];
    private String defaultAnimation;

    public void setAssetId(String value) {}

    public String getAtlasName() { return atlasName; }

    public void setAtlasName(String value) { atlasName = value; }

    public void setFolder(String value) { setAtlasName(value); }

    public void setTextureName(String value) { setAtlasName(value); }

    public void setModelName(String value) { setAssetId(value); }

    /** Names the atlas and the skin after the folder both come from. */
    public void initSkeleton(String folder) {
        setAtlasName(folder);
        setSkinName(folder);
    }

    public String getSkinName() { return skinName; }

    public void setSkinName(String value) {
        skinName = value;
        if (getSpineObject() != null) getSpineObject().getSkeleton().setSkin(value);
    }

    public void setSkin(String value) { setSkinName(value); }

    public String getDefaultSkin() { return skinName; }

    public void setDefaultSkin(String value) { setSkinName(value); }

    public String getSkeletonName() { return skeletonName; }

    public void setSkeletonName(String value) { skeletonName = value; }

    public String[] getSkeletonFiles() { return skeletonFiles; }

    public void setSkeletonFiles(String[] value) {
        skeletonFiles = value;
        if (value.length > 0 && getSpineObject() != null) getSpineObject().setSkeleton(value[0]);
    }

    public void setSkeletons(String[] value) { setSkeletonFiles(value); }

    public void addAllSkeletonsToAtlas(String... files) { setSkeletonFiles(files); }

    public String getDefaultAnimation() { return defaultAnimation; }

    /** The animation the body plays, looping, until something else is played. */
    public void setDefaultAnimation(String value) {
        defaultAnimation = value;
        if (getSpineObject() != null && value != null) getSpineObject().getState().setAnimation(0, value, true);
    }

    public void setDefaultAnim(String value) { setDefaultAnimation(value); }

    public void setAnimationName(String value) { setDefaultAnimation(value); }

    public void setAnimation(String value) { setDefaultAnimation(value); }

    public void setBodyWidth(float value) { setWidth(value); }

    public void setBodyHeight(float value) {}

    public void setHeadSize(float value) {}

    public void setDefaultLayer(int value) { setLayer(value); }

    /** The spine content, as Kotlin callers ask for it by a call. */
    public SpineObject spineObject() { return getSpineObject(); }
}
