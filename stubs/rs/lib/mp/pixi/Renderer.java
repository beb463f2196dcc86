// Stand-in for the display tree and renderer (rs.lib.mp.pixi): the renderer that draws the stage
// on its frame clock. Nothing is drawn.
package rs.lib.mp.pixi;

public class Renderer {
    private final Stage stage;

    public Renderer(Stage stage) { this.stage = stage; }

    public Stage getStage() { return stage; }

    public Ticker getTicker() { return stage.getTicker(); }
}
