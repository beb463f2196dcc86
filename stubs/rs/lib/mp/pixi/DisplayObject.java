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
}
