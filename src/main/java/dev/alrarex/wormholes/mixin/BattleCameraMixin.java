package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.client.battlecamera.BattleCamera;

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
 * Applies {@link BattleCamera}'s current shot to the camera after setup: rotation (with
 * optional roll) and position.
 *
 * <p>The injection is {@code require = 0}, so if {@code setup} cannot be matched the battle
 * camera is simply off.</p>
 */
@Mixin(value = Camera.class, priority = 900)
public abstract class BattleCameraMixin {
    /**
     * These shadow the camera's constant axis vectors and its own rotation and axis fields. The
     * final fields are written to in place, never reassigned.
     */
    @Shadow
    @Final
    private static Vector3f FORWARDS;

    @Shadow
    @Final
    private static Vector3f UP;

    @Shadow
    @Final
    private static Vector3f LEFT;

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
    private boolean detached;

    @Shadow
    protected abstract void setPosition(Vec3 position);

    @Shadow
    protected abstract void setRotation(float yaw, float pitch);

    /**
     * This runs after vanilla setup, so it overrides vanilla's position and rotation. A null shot
     * leaves the vanilla camera as it is.
     */
    @Inject(method = "setup", at = @At("TAIL"), require = 0)
    private void hyperspace_wormholes$battleCamera(BlockGetter level, Entity entity, boolean thirdPerson,
                                                   boolean mirrored, float partialTick, CallbackInfo ci) {
        BattleCamera.Shot shot = BattleCamera.frame(partialTick);
        if (shot == null) return;
        // Treat the view as detached, as in third person.
        this.detached = true;
        setRotation(shot.yaw(), shot.pitch());
        // Angles are converted from degrees to radians. For example, yaw 90 gives π − π/2 about Y,
        // and roll 10 gives −0.1745. Rolls within 0.01 degrees keep the plain rotation from
        // setRotation.
        if (Math.abs(shot.roll()) > 0.01f) {
            // setRotation has no roll, so the rotation and its axis vectors are rebuilt with it.
            this.rotation.rotationYXZ((float) Math.PI - shot.yaw() * ((float) Math.PI / 180f),
                -shot.pitch() * ((float) Math.PI / 180f),
                -shot.roll() * ((float) Math.PI / 180f));
            // Each constant axis is rotated into the instance vector, so the constants themselves
            // stay unchanged.
            FORWARDS.rotate(this.rotation, this.forwards);
            UP.rotate(this.rotation, this.up);
            LEFT.rotate(this.rotation, this.left);
        }
        setPosition(shot.position());
    }
}
