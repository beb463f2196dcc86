// Stand-in for the display tree and renderer (rs.lib.mp.gl.actor): prepares a container of actors
// for drawing. Nothing is drawn, so it only orders the children by depth.
package rs.lib.mp.gl.actor;

import java.util.Comparator;
import rs.lib.mp.pixi.DisplayObjectContainer;

public final class ActorUtil {
    private ActorUtil() {}

    public static void prepare(DisplayObjectContainer container) {
        container.getChildren().sort(Comparator.comparingDouble(
                child -> child instanceof BaseActor ? ((BaseActor) child).getWorldZ() : 0f));
    }
}
