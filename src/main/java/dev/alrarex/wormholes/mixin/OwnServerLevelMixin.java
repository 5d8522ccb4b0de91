/*
 * Brackets each top-level server entity tick with OwnEncounters.tickStarts at entry and tickEnds
 * on return. Reports each fresh entity to OwnEncounters.appears before vanilla adds it. Also drops
 * per-player particle packets for players OwnEncounters.heard rejects.
 */
package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.ride.OwnEncounters;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerLevel.class)
public abstract class OwnServerLevelMixin {

    /**
     * Passengers are ticked from within their vehicle's tickNonPassenger call, so they fall inside
     * the vehicle's bracket.
     */
    @Inject(method = "tickNonPassenger", at = @At("HEAD"))
    private void hyperspace_wormholes$tickStarts(Entity entity, CallbackInfo ci) {
        OwnEncounters.tickStarts(entity);
    }

    @Inject(method = "tickNonPassenger", at = @At("RETURN"))
    private void hyperspace_wormholes$tickEnds(Entity entity, CallbackInfo ci) {
        OwnEncounters.tickEnds();
    }

    /**
     * At HEAD, so appears sees the entity before it joins the level.
     */
    @Inject(method = "addFreshEntity", at = @At("HEAD"))
    private void hyperspace_wormholes$appears(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        OwnEncounters.appears(entity);
    }

    @Inject(method = "sendParticles(Lnet/minecraft/server/level/ServerPlayer;ZDDDLnet/minecraft/network/protocol/Packet;)Z", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$seen(ServerPlayer player, boolean far, double x, double y, double z,
                                           Packet<?> packet, CallbackInfoReturnable<Boolean> cir) {
        // Returning false reports to the caller that nothing was sent to this player.
        if (!OwnEncounters.heard(player)) cir.setReturnValue(false);
    }
}
