/** Stand-in for Cobblemon's CobblemonNetwork: delivers Cobblemon packets; keeps what was sent and calls registered client handlers. */
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.net.NetworkPacket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class CobblemonNetwork {
    public static final CobblemonNetwork INSTANCE = new CobblemonNetwork();
    private final Map<UUID, List<NetworkPacket<?>>> sent = new HashMap<>();
    private final List<NetworkPacket<?>> sentToServer = new ArrayList<>();
    private final Map<CustomPacketPayload.Type<?>, Consumer<NetworkPacket<?>>> clientHandlers = new HashMap<>();

    private CobblemonNetwork() {
    }

    /**
     * Nothing goes over the network here: the packet is recorded under the player's UUID, and any
     * client handler registered for its type runs at once on the same thread.
     */
    public void sendPacketToPlayer(ServerPlayer player, NetworkPacket<?> packet) {
        sent.computeIfAbsent(player.getUUID(), id -> new ArrayList<>()).add(packet);
        Consumer<NetworkPacket<?>> handler = clientHandlers.get(packet.type());
        if (handler != null) handler.accept(packet);
    }

    public void sendToServer(NetworkPacket<?> packet) {
        // The packet is only recorded, so no server-side handler ever runs for it.
        sentToServer.add(packet);
    }

    public List<NetworkPacket<?>> getSentTo(UUID player) {
        return sent.getOrDefault(player, List.of());
    }

    public List<NetworkPacket<?>> getSentToServer() {
        return sentToServer;
    }

    @SuppressWarnings("unchecked")
    public <T extends NetworkPacket<T>> void registerClientHandler(CustomPacketPayload.Type<T> type, Consumer<T> handler) {
        clientHandlers.put(type, packet -> handler.accept((T) packet));
    }
}
