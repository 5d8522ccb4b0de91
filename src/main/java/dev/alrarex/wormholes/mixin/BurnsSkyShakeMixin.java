/*
 * After vanilla Camera.setup has placed the camera, adds per-frame offsets from
 * BurnsSkyClient.shake to its current yaw and pitch. A null result leaves the camera alone.
 * require = 0 lets the game load even if setup cannot be matched.
 */
package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.client.BurnsSkyClient;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds {@link BurnsSkyClient}'s shake to the camera's yaw and pitch.
 */
@Mixin(Camera.class)
public abstract class BurnsSkyShakeMixin {
    @Shadow
    private float xRot;

    @Shadow
    private float yRot;

    @Shadow
    protected abstract void setRotation(float yaw, float pitch);

    @Inject(method = "setup", at = @At("TAIL"), require = 0)
    private void hyperspace_wormholes$burnsSkyShake(BlockGetter level, Entity entity, boolean detached,
                                                    boolean mirrored, float partialTick, CallbackInfo ci) {
        float[] shake = BurnsSkyClient.shake(partialTick);
        if (shake == null) return;
        // shake[0] adds to yaw and shake[1] to pitch: yRot 90 and xRot 10 with shake {1.5, -0.5}
        // give yaw 91.5 and pitch 9.5.
        setRotation(this.yRot + shake[0], this.xRot + shake[1]);
    }
}
