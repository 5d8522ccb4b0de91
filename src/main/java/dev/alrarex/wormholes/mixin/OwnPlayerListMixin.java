/*
 * When OwnEncounters.scope returns a player id, PlayerList's positional broadcast is cancelled, so
 * the vanilla loop over all players never runs. Only that one player is then checked, with the
 * same exclusion, dimension and radius tests, before the packet is sent. With no scope, vanilla
 * broadcasts as usual.
 */
package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.ride.OwnEncounters;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** While broadcasts are scoped to one player, only that player receives them. */
@Mixin(PlayerList.class)
public abstract class OwnPlayerListMixin {

    @Shadow public abstract ServerPlayer getPlayer(UUID uuid);

    @Inject(method = "broadcast", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$heard(Player except, double x, double y, double z, double radius,
                                            ResourceKey<Level> dimension, Packet<?> packet, CallbackInfo ci) {
        UUID only = OwnEncounters.scope();
        if (only == null) return;
        // Cancelled before the lookup, so if the scoped player is offline nobody receives the
        // packet.
        ci.cancel();
        ServerPlayer player = getPlayer(only);
        // Strict comparison on squared distance: with radius 16, a player exactly 16 away (256) is
        // skipped and one 15.9 away (about 252.8) receives it.
        if (player != null && player != except && player.level().dimension() == dimension
            && player.distanceToSqr(x, y, z) < radius * radius) {
            player.connection.send(packet);
        }
    }
}
