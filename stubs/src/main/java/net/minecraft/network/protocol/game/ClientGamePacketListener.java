/** Stand-in for Minecraft's ClientGamePacketListener: the client side of the game protocol, with the handlers of the packets the stand-in client acts on. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    void handleAddEntity(ClientboundAddEntityPacket packet);

    void handleTeleportEntity(ClientboundTeleportEntityPacket packet);

    void handleSetEntityData(ClientboundSetEntityDataPacket packet);

    void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet);

    void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet);

    void handleRespawn(ClientboundRespawnPacket packet);

    void handleMovePlayer(ClientboundPlayerPositionPacket packet);
}
