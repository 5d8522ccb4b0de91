/** Stand-in for Minecraft's ClientboundPlayerPositionPacket: the server puts the client's player here. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Carries no teleport id or relative-movement flags, unlike Minecraft's packet.
 */
public record ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot) implements Packet<ClientGamePacketListener> {
    @Override public void handle(ClientGamePacketListener listener) { listener.handleMovePlayer(this); }
}
