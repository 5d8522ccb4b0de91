/*
 * After the camera finishes its per-frame setup, this adds a shake offset from MoveFxClient to its
 * yaw and pitch, but only while a client battle exists and is not minimised.
 */
package dev.alrarex.usum.mixin;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;

import dev.alrarex.usum.client.MoveFxClient;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraShakeMixin {

    @Shadow private float xRot;
    @Shadow private float yRot;
    @Shadow protected abstract void setRotation(float yRot, float xRot);

    /**
     * TAIL means the normal rotation for this frame is already set, so the shake is added on top
     * of it instead of being overwritten.
     */
    @Inject(method = "setup", at = @At("TAIL"), require = 0)
    private void horizons_movefx$shake(BlockGetter level, Entity focused, boolean detached, boolean mirror,
                                       float partialTick, CallbackInfo ci) {
        // Only shake while a battle is present and not minimised.
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null || battle.getMinimised()) return;
        float[] offset = MoveFxClient.shake(partialTick);
        // A null offset means there is no shake this frame, and the rotation is left alone.
        if (offset == null) return;
        // setRotation takes yaw first, so offset[0] shifts yaw and offset[1] shifts pitch.
        setRotation(this.yRot + offset[0], this.xRot + offset[1]);
    }
}
