// Stand-in for the display tree and renderer (rs.lib.mp.gl.actor): a display node placed in the
// landscape's world (x across, y up, z into the scene) that holds its content. The stand-in has no
// camera, so screen x is world x.
package rs.lib.mp.gl.actor;

import geom.Vec2;
import geom.Vec3;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

public class BaseActor extends DisplayObjectContainer {
    /** World z of one metre of distance from the viewer. */
    public static final float UNITS_PER_METER = 100f;

    private DisplayObject content;
    private float worldX;
    private float worldY;
    private float worldZ;
    private int direction = 1;
    private float scale = 1f;
    private float rotation;
    private float pseudoZ = Float.NaN;
    private int layer;
    private int coordinateSpace;
    private float width;

    public BaseActor(DisplayObject content) {
        setContent(content);
    }

    public BaseActor() { this(new DisplayObject()); }

    public DisplayObject getContent() { return content; }

    public void setContent(DisplayObject value) {
        if (content != null) removeChild(content);
        content = value;
        if (value != null) addChild(value);
    }

    public float getWorldX() { return worldX; }

    public void setWorldX(float value) { worldX = value; }

    public float getWorldY() { return worldY; }

    public void setWorldY(float value) { worldY = value; }

    public float getWorldZ() { return worldZ; }

    public void setWorldZ(float value) { worldZ = value; }

    public Vec3 getWorldPosition() { return new Vec3(worldX, worldY, worldZ); }

    public void setWorldPosition(Vec3 value) {
        worldX = value.getData()[0];
        worldY = value.getData()[1];
        worldZ = value.getData()[2];
    }

    public Vec2 getWorldPositionXY() { return new Vec2(worldX, worldY); }

    public void setWorldPositionXY(Vec2 value) {
        worldX = value.getData()[0];
        worldY = value.getData()[1];
    }

    public Vec2 getWorldPositionXZ() { return new Vec2(worldX, worldZ); }

    public void setWorldPositionXZ(Vec2 value) {
        worldX = value.getData()[0];
        worldZ = value.getData()[1];
    }

    public float getScreenX() { return worldX; }

    public void setScreenX(float value) { worldX = value; }

    public float getDistanceMeters() { return worldZ / UNITS_PER_METER; }

    public int getDirection() { return direction; }

    public void setDirection(int value) { direction = value; }

    public float getScale() { return scale; }

    public void setScale(float value) { scale = value; }

    public float getRotation() { return rotation; }

    public void setRotation(float value) { rotation = value; }

    public float getPseudoZ() { return pseudoZ; }

    public void setPseudoZ(float value) { pseudoZ = value; }

    public int getLayer() { return layer; }

    public void setLayer(int value) { layer = value; }

    public void setZIndex(int value) {}

    public int getCoordinateSpace() { return coordinateSpace; }

    public void setCoordinateSpace(int value) { coordinateSpace = value; }

    public void setFlipX(boolean value) {}

    public void setZOrderUpdateEnabled(boolean value) {}

    public float getWidth() { return width; }

    public void setWidth(float value) { width = value; }

    public float getScreenWidth() { return width * scale; }
}
