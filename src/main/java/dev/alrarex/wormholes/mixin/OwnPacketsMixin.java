/*
 * Gives OwnEncounters.withheld a veto over each Cobblemon packet sent to one player; when it
 * returns true the send is cancelled and that player never receives the packet.
 */
package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.CobblemonNetwork;
import com.cobblemon.mod.common.api.net.NetworkPacket;

import dev.alrarex.wormholes.ride.OwnEncounters;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * remap is off because CobblemonNetwork and its methods are not Minecraft names.
 */
@Mixin(value = CobblemonNetwork.class, remap = false)
public abstract class OwnPacketsMixin {

    @Inject(method = "sendPacketToPlayer", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$withheld(ServerPlayer player, NetworkPacket<?> packet, CallbackInfo ci) {
        if (OwnEncounters.withheld(player, packet)) ci.cancel();
    }
}
