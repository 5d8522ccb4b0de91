/*
 * Before each particle storm spawns, this hands the storm to HitCheck, first to prepare and then
 * to log.
 */
package dev.alrarex.usum.mixin;

import com.cobblemon.mod.common.client.particle.ParticleStorm;

import dev.alrarex.usum.client.HitCheck;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ParticleStorm.class, remap = false)
public abstract class HitCheckMixin {

    /**
     * The explicit descriptor selects the no-argument spawn method.
     */
    @Inject(method = "spawn()V", at = @At("HEAD"), require = 0)
    private void horizons_movefx$logHit(CallbackInfo ci) {
        HitCheck.prepare((ParticleStorm) (Object) this);
        HitCheck.log((ParticleStorm) (Object) this);
    }
}
