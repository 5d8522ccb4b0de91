/** Stand-in for Minecraft's ClientPacketListener: the client's connection, logged in from the start (it takes the client's level and gives the player keyboard input); handles the entity packets it is given; a channel exists when its payload type was registered. */
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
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

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return PayloadRegistrar.hasChannel(type); }

    /** Applies the synced values to the entity with the packet's id, if the level has it. */
    public void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
        Entity entity = level.getEntity(packet.id());
        if (entity != null) entity.getEntityData().assignValues(packet.packedItems());
    }

    /** Seats the listed passengers on the vehicle, replacing its riders; a vehicle the level does not have is skipped. */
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
    public void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
        packet.getEntityIds().forEach(id -> level.removeEntity(id, Entity.RemovalReason.DISCARDED));
    }
}
