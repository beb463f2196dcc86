// Stand-in for the display tree and renderer (rs.lib.mp.pixi): loads a folder of textures (an
// atlas) for a stage. No file is read: the atlas knows every texture name it is asked for, and the
// load finishes as soon as it starts.
package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class ResourceLoader {
    /** Tells its listeners once the load has finished. */
    public static final class FinishSignal {
        private final List<Function0<Unit>> listeners = new ArrayList<>();

        /** Adds a listener. */
        public void r(Function0<Unit> listener) { listeners.add(listener); }

        void dispatch() {
            for (Function0<Unit> listener : new ArrayList<>(listeners)) listener.invoke();
        }
    }

    /** The loaded textures, by name. */
    public static final class Atlas {
        private final String path;

        Atlas(String path) { this.path = path; }

        /** The texture of the name: the stand-in names it by its path. */
        public String i(String name) { return path + "/" + name; }
    }

    private final String path;
    private final FinishSignal onFinishSignal = new FinishSignal();
    private Atlas atlas;

    public ResourceLoader(Stage stage, String path, int scale) {
        this.path = path;
    }

    public FinishSignal getOnFinishSignal() { return onFinishSignal; }

    public void start() {
        atlas = new Atlas(path);
        onFinishSignal.dispatch();
    }

    /** The atlas, once loaded. */
    public Atlas N() { return atlas; }
}
