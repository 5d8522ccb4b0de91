/** Stand-in for Cobblemon's NetworkPacket: a Cobblemon message, sent through CobblemonNetwork. */
package com.cobblemon.mod.common.api.net;

import com.cobblemon.mod.common.CobblemonNetwork;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public interface NetworkPacket<T extends NetworkPacket<T>> extends CustomPacketPayload {
    void encode(RegistryFriendlyByteBuf buffer);

    default void sendToPlayer(ServerPlayer player) {
        CobblemonNetwork.INSTANCE.sendPacketToPlayer(player, this);
    }

    default void sendToPlayers(Iterable<? extends ServerPlayer> players) {
        for (ServerPlayer player : players) sendToPlayer(player);
    }

    default void sendToServer() {
        CobblemonNetwork.INSTANCE.sendToServer(this);
    }
}
