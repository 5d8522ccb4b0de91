/*
 * Turns off a player's swimming pose while UltraWarpRules counts them as underwater, after vanilla
 * has set it.
 */
package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.ride.UltraWarpRules;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps an underwater player out of the swimming pose, after vanilla has updated it.
 */
@Mixin(Entity.class)
public abstract class DeepSeaSwimMixin {

    @Inject(method = "updateSwimming", at = @At("TAIL"))
    private void hyperspace_wormholes$noSwimming(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // Only players are affected; other entities keep vanilla swimming even under the same
        // underwater rule.
        if (self instanceof Player && self.isSwimming() && UltraWarpRules.isUnderwater(self)) {
            self.setSwimming(false);
        }
    }
}
