// Stand-in for the landscape host application: the context a landscape hands its parts, with the
// frame clock and the stage.
package landscape;

import rs.core.event.Signal;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.Ticker;

public class LandscapeContext {
    private final Stage stage;
    private final Signal<Object> onChange = new Signal<>();
    private final LandscapeEnvironment environment = new LandscapeEnvironment();

    public LandscapeContext(Stage stage) { this.stage = stage; }

    public Stage getStage() { return stage; }

    public Ticker getTicker() { return stage.getTicker(); }

    public Signal<Object> getOnChange() { return onChange; }

    public LandscapeEnvironment getEnvironment() { return environment; }
}
