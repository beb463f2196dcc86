// Stand-in for the display tree and renderer (rs.lib.mp.pixi): a display node with children.
package rs.lib.mp.pixi;

import geom.Vec2;
import java.util.ArrayList;
import java.util.List;

public class DisplayObjectContainer extends DisplayObject {
    private final List<DisplayObject> children = new ArrayList<>();

    public List<DisplayObject> getChildren() { return children; }

    public void addChild(DisplayObject child) {
        if (child.parent != null) child.parent.removeChild(child);
        children.add(child);
        child.parent = this;
    }

    public void removeChild(DisplayObject child) {
        if (children.remove(child)) child.parent = null;
    }

    public DisplayObject getChildAt(int index) { return children.get(index); }

    public DisplayObject getChildByName(String name) {
        for (DisplayObject child : children) {
            if (child.getName().equals(name)) return child;
        }
        return null;
    }

    public DisplayObject getChildByNameOrNullRecursive(String name) {
        for (DisplayObject child : children) {
            if (child.getName().equals(name)) return child;
            if (child instanceof DisplayObjectContainer) {
                DisplayObject found = ((DisplayObjectContainer) child).getChildByNameOrNullRecursive(name);
                if (found != null) return found;
            }
        }
        return null;
    }

    public void disposeChildren() {
        for (DisplayObject child : new ArrayList<>(children)) {
            if (!child.isDisposed()) child.dispose();
        }
        children.clear();
    }

    /** The stand-in draws at the origin with no scale, so screen and local space are the same. */
    public Vec2 globalToLocal(Vec2 point, Vec2 out) {
        out.getData()[0] = point.getData()[0];
        out.getData()[1] = point.getData()[1];
        return out;
    }

    public Vec2 globalToLocal(Vec2 point) {
        return globalToLocal(point, new Vec2(0f));
    }
}
