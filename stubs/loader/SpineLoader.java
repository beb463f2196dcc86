// Stand-in for the spine runtime's loader (loader): loads skeletons for a renderer and plays the
// loaded spine objects on the renderer's frames. No files exist: a load gives a ready object.
package loader;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import rs.lib.mp.pixi.Ticker;
import rs.lib.mp.spine.SpineObject;

public class SpineLoader {
    private final List<SpineObject> objects = new ArrayList<>();
    private boolean play = true;
    private boolean disposed;

    public SpineLoader(Ticker ticker) {
        ticker.getOnTick().add(deltaMs -> {
            advance(deltaMs);
            return Unit.INSTANCE;
        });
    }

    /** A spine object of the skeleton file, ready to play; the loader animates it from now on. */
    public SpineObject load(String skeletonFile) {
        if (disposed) throw new IllegalStateException("SpineLoader is disposed");
        SpineObject object = new SpineObject(null, this);
        object.setSkeleton(skeletonFile);
        object.setName(skeletonFile);
        return object;
    }

    /** Plays the object on this loader's frames; a spine object made with a loader calls it. */
    public void add(SpineObject object) {
        if (!objects.contains(object)) objects.add(object);
    }

    /** Whether the loaded objects animate. */
    public boolean isPlay() { return play; }

    public void setPlay(boolean value) { play = value; }

    public boolean isDisposed() { return disposed; }

    public void dispose() {
        disposed = true;
        objects.clear();
    }

    private void advance(long deltaMs) {
        if (!play || disposed) return;
        for (SpineObject object : new ArrayList<>(objects)) {
            if (object.isDisposed()) objects.remove(object);
            else object.update(deltaMs / 1000f);
        }
    }
}
