// Stand-in for the landscape host application: the base of a part that brings a landscape to
// life. The host preloads it, attaches it, hands it scripts to run, key presses and pauses, then
// detaches and disposes it; each step calls the part's hook.
package landscape;

import rs.lib.mp.pixi.Renderer;
import rs.core.task.Task;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.KeyEvent;

public abstract class LifePart {
    private final Landscape landscape;
    private final DisplayObjectContainer container = new DisplayObjectContainer();
    private boolean attached;
    private boolean disposed;
    private boolean play = true;

    protected LifePart(Landscape landscape, String path) {
        this.landscape = landscape;
        landscape.setLifePart(this);
    }

    public Landscape getLandscape() { return landscape; }

    public LandscapeView getLandscapeView() { return landscape.getView(); }

    public DisplayObjectContainer getContainer() { return container; }

    public boolean isAttached() { return attached; }

    public boolean isDisposed() { return disposed; }

    public boolean isPlay() { return play; }

    public Task preload() { return doCreatePreloadTask(); }

    public void attach() {
        doLoadSky();
        landscape.getView().getStage().addChild(container);
        attached = true;
        doAfterAttach();
    }

    public void detach() {
        doDetach();
        attached = false;
        if (container.getParent() != null) container.getParent().removeChild(container);
    }

    public void dispose() {
        doDispose();
    }

    public void setPaused(boolean paused) {
        play = !paused;
        doSetPaused(paused);
    }

    public boolean runScript(String name) { return doRunScript(name); }

    public void quickMessage(KeyEvent e) { onQuickMessage(e); }

    protected Task doCreatePreloadTask() {
        Task task = new Task();
        task.start();
        return task;
    }

    protected void doLoadSky() {}

    protected void doAfterAttach() {}

    protected void doDetach() {}

    protected void doDispose() { disposed = true; }

    protected void doSetPaused(boolean paused) {}

    protected boolean doRunScript(String name) { return false; }

    protected void onQuickMessage(KeyEvent e) {}


    private Renderer renderer;

    public Renderer getRenderer() {
        if (renderer == null) renderer = new Renderer(getLandscapeView().getStage());
        return renderer;
    }
}
