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
}
