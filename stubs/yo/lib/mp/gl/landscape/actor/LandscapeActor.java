// Stand-in for the landscape host's actors (yo.lib.mp.gl.landscape.actor): an actor that shows a
// shape (a Convex or a Path) in the landscape. Its physics shapes are bodies of the world of
// PhysicsHost; after each step the actor, or the points of its path, follow them.
package yo.lib.mp.gl.landscape.actor;

import geom.Vec2;
import java.util.ArrayList;
import java.util.List;
import landscape.LandscapeView;
import o6.PhysicsHost;
import physics.PhysicsWorld;
import rs.lib.mp.gl.actor.BaseActor;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Path;

public class LandscapeActor extends BaseActor {
    private final LandscapeView landscapeView;
    private final List<Long> bodies = new ArrayList<>();
    private final List<Long> joints = new ArrayList<>();
    private boolean followPath;

    public LandscapeActor(LandscapeView landscapeView, DisplayObject content) {
        super(content);
        this.landscapeView = landscapeView;
    }

    public LandscapeView getLandscapeView() { return landscapeView; }

    private static PhysicsWorld world() { return PhysicsHost.b().c(); }

    /** The ids of the actor's bodies: the rigid body, or the points of its rope in order. */
    public List<Long> getPhysicsBody() { return bodies; }

    /** Makes the actor's convex shape a rigid body where the actor stands (see PhysicsWorld.Rigid). */
    public void addConvexShape(float mass, float damping, float windFactor, float angularDamping, float lift, float pressureY) {
        bodies.add(world().addRigid(new PhysicsWorld.Rigid(getWorldX(), getWorldY(), getRotation(), mass, damping,
                windFactor, angularDamping, lift, pressureY)));
        PhysicsHost.b().addActor(this);
    }

    /**
     * Makes the points of the actor's path bodies of the given mass each, joined by a rope of the
     * given length; returns the rope's id. The path follows the bodies when followPath is set; a
     * pinned start stays where it is put.
     */
    public long addRopeShape(float length, float mass, Vec2 gravity, float drag, boolean followPath, boolean pinStart) {
        Vec2[] points = ((Path) getContent()).m();
        for (int i = 0; i < points.length; i++) {
            float x = getWorldX() + points[i].x();
            float y = getWorldY() + points[i].y();
            bodies.add(world().addPoint(new PhysicsWorld.Point(x, y, mass, gravity, drag, pinStart && i == 0)));
        }
        this.followPath = followPath;
        long rope = world().addRope(bodies, length);
        joints.add(rope);
        PhysicsHost.b().addActor(this);
        return rope;
    }

    public long addRopeShape(float length, float mass, Vec2 gravity, float drag, boolean followPath) {
        return addRopeShape(length, mass, gravity, drag, followPath, false);
    }

    /**
     * Holds point body otherBody of the other actor at the anchor of this actor's rigid body, given
     * in its frame; a point body has no size, so its own anchor is not used.
     */
    public void addJointBall(LandscapeActor other, int body, int otherBody, Vec2 anchor, Vec2 otherAnchor) {
        joints.add(world().addBall(other.bodies.get(otherBody), bodies.get(body), anchor));
    }

    public void applyTorque(float torque) {
        for (long body : bodies) world().applyTorque(body, torque);
    }

    /** Takes the actor's bodies and joints out of the world. */
    public void removeShape() {
        for (long id : joints) world().remove(id);
        for (long id : bodies) world().remove(id);
        joints.clear();
        bodies.clear();
        PhysicsHost.b().removeActor(this);
    }

    /** Puts the actor where its rigid body is, or the points of its path where its point bodies are. */
    public void followBodies() {
        Path path = getContent() instanceof Path ? (Path) getContent() : null;
        for (int i = 0; i < bodies.size(); i++) {
            PhysicsWorld.Rigid rigid = world().getRigid(bodies.get(i));
            if (rigid != null) {
                setWorldX(rigid.getX());
                setWorldY(rigid.getY());
                setRotation(rigid.getAngle());
            }
            PhysicsWorld.Point point = world().getPoint(bodies.get(i));
            if (point != null && followPath && path != null && i < path.m().length) {
                path.m()[i] = new Vec2(point.getX() - getWorldX(), point.getY() - getWorldY());
            }
        }
    }

    @Override
    public void dispose() {
        removeShape();
        super.dispose();
    }
}
