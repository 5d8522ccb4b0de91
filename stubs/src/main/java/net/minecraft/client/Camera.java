/** Stand-in for Minecraft's Camera: set up each frame from the viewing entity (eye, look, pulled back when detached); position, rotation and fluid readable, the fluid settable by the host. */
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private static final Vector3f FORWARDS = new Vector3f(0, 0, -1), UP = new Vector3f(0, 1, 0), LEFT = new Vector3f(-1, 0, 0);
    private BlockGetter level;
    private Vec3 position = Vec3.ZERO;
    private float xRot, yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, 1), up = new Vector3f(0, 1, 0), left = new Vector3f(1, 0, 0);
    private Entity entity;
    private boolean detached;
    public FogType fluid = FogType.NONE;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        setPosition(entity.getEyePosition(partialTick));
        if (detached) {
            if (mirrored) setRotation(yRot + 180.0F, -xRot);
            move(-getMaxZoom(4.0F), 0, 0);
        }
    }

    // How far back the camera can go before a block is in the way.
    private float getMaxZoom(float distance) {
        Vec3 to = position.add(-forwards.x * distance, -forwards.y * distance, -forwards.z * distance);
        // One ray is cast from the eye here; Minecraft casts eight, offset by 0.1 around it, and
        // keeps the nearest hit.
        HitResult hit = level.clip(new ClipContext(position, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity));
        return hit.getType() == HitResult.Type.MISS ? distance : (float) hit.getLocation().distanceTo(position);
    }

    protected void move(float zoom, float dy, float dx) {
        Vector3f by = new Vector3f(dx, dy, -zoom).rotate(rotation);
        setPosition(position.add(by.x, by.y, by.z));
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * 0.017453292F, -xRot * 0.017453292F, 0);
        FORWARDS.rotate(rotation, forwards);
        UP.rotate(rotation, up);
        LEFT.rotate(rotation, left);
    }

    protected void setPosition(Vec3 position) { this.position = position; }

    public Vec3 getPosition() { return position; }

    public float getYRot() { return yRot; }

    public Quaternionf rotation() { return rotation; }

    public Vector3f getLookVector() { return forwards; }

    public Vector3f getUpVector() { return up; }

    public Vector3f getLeftVector() { return left; }

    public Entity getEntity() { return entity; }

    public boolean isDetached() { return detached; }

    /**
     * Returns the field as set, without looking at the blocks around the camera as Minecraft does.
     */
    public FogType getFluidInCamera() { return fluid; }
}
