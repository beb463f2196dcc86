// Stand-in for the display tree and renderer (rs.lib.mp.pixi): a named node of the display tree.
// Nothing is drawn; the node keeps what callers set on it.
package rs.lib.mp.pixi;

import hash.NameHash;

public class DisplayObject {
    private String name = "";
    private int nameHash = NameHash.fromName("");
    DisplayObjectContainer parent;
    private boolean visible = true;
    private float alpha = 1f;
    private boolean disposed;

    public String getName() { return name; }

    public void setName(String value) {
        name = value;
        nameHash = NameHash.fromName(value);
    }

    public int getNameHash() { return nameHash; }

    public DisplayObjectContainer getParent() { return parent; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean value) { visible = value; }

    public float getAlpha() { return alpha; }

    public void setAlpha(float value) { alpha = value; }

    public boolean isDisposed() { return disposed; }

    public void dispose() {
        if (disposed) throw new IllegalStateException(getClass().getSimpleName() + " " + name + " is already disposed");
        disposed = true;
        if (parent != null) parent.removeChild(this);
    }

    private float rotation;
    private float[] colorTransform;

    /** Kotlin callers read `visible` as well as `isVisible`. */
    public boolean getVisible() { return visible; }

    /** The turn of the node, in radians. */
    public float getRotation() { return rotation; }

    public void setRotation(float value) { rotation = value; }

    /** The colours the node is drawn with, four multipliers then four offsets; null for none. */
    public float[] getColorTransform() { return colorTransform; }

    public void setColorTransform(float[] value) { colorTransform = value; }

    /** The stage the node is shown on, or null while it is not in a stage's tree. */
    public Stage getStage() {
        DisplayObject node = this;
        while (node != null && !(node instanceof Stage)) node = node.getParent();
        return (Stage) node;
    }


    /** The node's colour transform, to be edited in place; made (leaving colours as they are) on first use. */
    public float[] requestColorTransform() {
        if (colorTransform == null) colorTransform = new float[] {1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
        return colorTransform;
    }
}
