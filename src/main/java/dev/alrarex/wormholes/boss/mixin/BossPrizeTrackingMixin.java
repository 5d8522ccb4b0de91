/*
 * Stops the server from sending an entity to a player whenever OwnEncounters.hiddenFrom says it is
 * hidden from that player; otherwise the usual broadcastToPlayer decides.
 */
package dev.alrarex.wormholes.boss.mixin;

import dev.alrarex.wormholes.ride.OwnEncounters;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Entities hidden from a player by the own-encounter logic are not sent to that player.
 */
@Mixin(Entity.class)
public abstract class BossPrizeTrackingMixin {

    @Inject(method = "broadcastToPlayer", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$ownPrizeOnly(ServerPlayer player, CallbackInfoReturnable<Boolean> cir) {
        // Returning false at HEAD skips the usual visibility checks entirely for hidden entities.
        if (OwnEncounters.hiddenFrom((Entity)(Object) this, player)) cir.setReturnValue(false);
    }
}
