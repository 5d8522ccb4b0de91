/*
 * Cancels ServerPlayer.stopRiding at its head whenever UltraWarpRide.blocksDismount returns true
 * for the player. The call then returns with the player still mounted; otherwise it runs as usual.
 */
package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.ride.UltraWarpRide;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps a rider on its mount while {@link UltraWarpRide#blocksDismount} says so: any dismount but
 * the mod's own is refused mid-ride or while emerging.
 */
@Mixin(ServerPlayer.class)
public abstract class RiderDismountMixin {

    @Inject(method = "stopRiding", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$stayOn(CallbackInfo ci) {
        // The cast through Object lets the mixin refer to the player it is applied to.
        if (UltraWarpRide.blocksDismount((ServerPlayer) (Object) this)) ci.cancel();
    }
}
