// Stand-in for the physics engine's host (o6): holds the landscape's one physics world, steps it on
// the stage's frame clock and then lets the actors that show its bodies follow them.
package o6;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import physics.PhysicsWorld;
import rs.lib.mp.pixi.Stage;
import yo.lib.mp.gl.landscape.actor.LandscapeActor;

public final class PhysicsHost {
    private static PhysicsHost instance;
    private final Stage stage;
    private final PhysicsWorld world = new PhysicsWorld();
    private final List<LandscapeActor> actors = new ArrayList<>();

    private PhysicsHost(Stage stage) {
        this.stage = stage;
        Function1<Long, Unit> onTick = deltaMs -> {
            step(deltaMs / 1000f);
            return Unit.INSTANCE;
        };
        stage.getTicker().getOnTick().add(onTick);
    }

    /** The host of the current stage. */
    public static PhysicsHost b() {
        Stage stage = Stage.getInstance();
        if (instance == null || instance.stage != stage) instance = new PhysicsHost(stage);
        return instance;
    }

    /** The world. */
    public PhysicsWorld c() { return world; }

    public void addActor(LandscapeActor actor) {
        if (!actors.contains(actor)) actors.add(actor);
    }

    public void removeActor(LandscapeActor actor) { actors.remove(actor); }

    public void step(float dt) {
        world.step(dt);
        for (LandscapeActor actor : new ArrayList<>(actors)) actor.followBodies();
    }
}
