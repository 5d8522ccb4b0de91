package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.ride.UltraWarpRules;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps the rider mounted while {@link UltraWarpRules#keepsMounted} says so: the player never
 * wants to stop riding then.
 */
@Mixin(Player.class)
public abstract class PlayerDismountMixin {

    @Inject(method = "wantsToStopRiding", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$stayMounted(CallbackInfoReturnable<Boolean> cir) {
        // Forcing false at the head skips vanilla's own answer while keepsMounted holds. Otherwise
        // vanilla decides.
        if (UltraWarpRules.keepsMounted((Player) (Object) this)) cir.setReturnValue(false);
    }
}
