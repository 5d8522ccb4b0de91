/*
 * Each frame, after vanilla has placed the camera, replaces its position and rotation with the
 * shot's view when Cinematics.camera returns one for this partial tick. The view array holds
 * position at 0–2 and yaw, pitch and roll in degrees at 3–5. Without a shot, vanilla's camera is
 * left as it is.
 */
package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.client.cinematic.Cinematics;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drives the camera from the playing cinematic: position, yaw, pitch and roll.
 */
@Mixin(value = Camera.class, priority = 1500)
public abstract class CinematicCameraMixin {

    @Shadow
    protected abstract void setPosition(Vec3 position);

    @Shadow
    protected abstract void setRotation(float yaw, float pitch);

    @Shadow
    @Final
    private Quaternionf rotation;

    @Shadow
    @Final
    private Vector3f forwards;

    @Shadow
    @Final
    private Vector3f up;

    @Shadow
    @Final
    private Vector3f left;

    @Shadow
    @Final
    private static Vector3f FORWARDS;

    @Shadow
    @Final
    private static Vector3f UP;

    @Shadow
    @Final
    private static Vector3f LEFT;

    /**
     * Injecting at TAIL means vanilla's setup has already run, so these values overwrite it rather
     * than being overwritten.
     */
    @Inject(method = "setup", at = @At("TAIL"))
    private void hyperspace_wormholes$cinematicCamera(BlockGetter level, Entity entity, boolean thirdPerson,
                                                      boolean mirrored, float partialTick, CallbackInfo ci) {
        // A null view means no shot is playing this frame.
        double[] view = Cinematics.camera(partialTick);
        if (view == null) {
            return;
        }
        float yaw = (float) view[3];
        float pitch = (float) view[4];
        float roll = (float) view[5];

        // setRotation sets the quaternion and all three axes without roll, which is enough
        // whenever roll is zero.
        setRotation(yaw, pitch);
        if (roll != 0.0F) {
            // Rebuild the rotation with roll as the third angle and recompute the camera axes
            rotation.rotationYXZ((float) Math.PI - yaw * 0.017453292F, -pitch * 0.017453292F, -roll * 0.017453292F);
            // JOML's rotate with a destination writes the rotated base vector into the instance
            // axis, leaving the static base vectors untouched for the next frame.
            FORWARDS.rotate(rotation, forwards);
            UP.rotate(rotation, up);
            LEFT.rotate(rotation, left);
        }
        // Position is set last, from indices 0–2 of the same view.
        setPosition(new Vec3(view[0], view[1], view[2]));
    }
}
