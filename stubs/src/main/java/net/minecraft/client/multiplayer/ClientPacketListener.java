/** Stand-in for Minecraft's ClientPacketListener: the client's connection, logged in from the start (it takes the client's level and gives the player keyboard input); handles the entity, position and respawn packets the server sends it; a channel exists when its payload type was registered. */
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft = Minecraft.getInstance();
    private ClientLevel level;

    /** What the game's login does: the listener takes the client's level, and the player's input comes from the keyboard. */
    public ClientPacketListener() {
        level = minecraft.level;
        if (minecraft.player != null) minecraft.player.input = new KeyboardInput(minecraft.options);
    }

    /**
     * Handlers here run on whatever thread calls them, whereas Minecraft's first hand each packet
     * over to the client thread.
     */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return PayloadRegistrar.hasChannel(type); }

    /** Adds the client's own copy of an entity the player now sees: same type, ids, place and spawn data. */
    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        Entity entity = packet.getType().create(level);
        if (entity == null) return;
        entity.recreateFromPacket(packet);
        level.addEntity(entity);
    }

    /** Moves the entity with the packet's id, if the level has it. */
    @Override
    public void handleTeleportEntity(ClientboundTeleportEntityPacket packet) {
        Entity entity = level.getEntity(packet.id());
        if (entity == null || entity == minecraft.player) return;
        entity.moveTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        entity.setOnGround(packet.onGround());
    }

    /** The player went to another dimension: a new level of that dimension and type, with the player moved into it. */
    @Override
    public void handleRespawn(ClientboundRespawnPacket packet) {
        // Minecraft builds a fresh LocalPlayer on respawn; this stub moves the same player object,
        // with its state, into the new level.
        LocalPlayer player = minecraft.player;
        ClientLevel next = new ClientLevel(packet.dimension(), packet.dimensionType(), level.registryAccess());
        next.setBiome(packet.biome());
        player.stopRiding();
        player.setLevel(next);
        next.addEntity(player);
        level = next;
        minecraft.setLevel(next);
    }

    /** The server put the player somewhere. */
    @Override
    public void handleMovePlayer(ClientboundPlayerPositionPacket packet) {
        minecraft.player.moveTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
    }

    /** Applies the synced values to the entity with the packet's id, if the level has it. */
    @Override
    public void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
        Entity entity = level.getEntity(packet.id());
        if (entity != null) entity.getEntityData().assignValues(packet.packedItems());
    }

    /** Seats the listed passengers on the vehicle, replacing its riders; a vehicle the level does not have is skipped. */
    @Override
    public void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet) {
        Entity vehicle = level.getEntity(packet.getVehicle());
        if (vehicle == null) return;
        vehicle.ejectPassengers();
        for (int id : packet.getPassengers()) {
            Entity passenger = level.getEntity(id);
            if (passenger != null) passenger.startRiding(vehicle, true);
        }
    }

    /** Drops each listed entity from the level. */
    @Override
    public void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
        packet.getEntityIds().forEach(id -> level.removeEntity(id, Entity.RemovalReason.DISCARDED));
    }
}
