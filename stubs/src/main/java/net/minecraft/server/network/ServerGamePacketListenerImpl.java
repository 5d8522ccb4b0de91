/** Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; keeps the packets sent through it. */
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ServerGamePacketListenerImpl implements ServerPlayerConnection {
    public final ServerPlayer player;
    /** Every packet sent to this player, oldest first. */
    public final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) { this.player = player; }

    @Override public ServerPlayer getPlayer() { return player; }
    @Override public void send(Packet<?> packet) { sent.add(packet); }
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return PayloadRegistrar.hasChannel(type); }
    public void teleport(double x, double y, double z, float yRot, float xRot) { player.moveTo(x, y, z, yRot, xRot); }
}
