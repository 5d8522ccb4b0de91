/** Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; keeps the packets sent through it and hands each to the player's client, when one is in this process. */
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ServerGamePacketListenerImpl implements ServerPlayerConnection {
    public final ServerPlayer player;
    /** Every packet sent to this player, oldest first. */
    public final List<Packet<?>> sent = new ArrayList<>();
    /** The client this connection reaches, set when that client logs in here; null for a player with no client in this process. */
    public ClientGamePacketListener client;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) { this.player = player; }

    @Override public ServerPlayer getPlayer() { return player; }
    @Override
    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        sent.add(packet);
        // Handled at once here, unlike Minecraft, which sends it over the network.
        if (client != null) ((Packet<ClientGamePacketListener>) packet).handle(client);
    }
    /**
     * Checks only what is registered, unlike NeoForge, which checks what this player's client
     * supports.
     */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return PayloadRegistrar.hasChannel(type); }
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
        send(new ClientboundPlayerPositionPacket(x, y, z, yRot, xRot));
    }
}
