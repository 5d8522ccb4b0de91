/** Stand-in for Minecraft's ClientboundAddEntityPacket: an entity coming into a client's view, with its type, ids, place and spawn data. */
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final UUID uuid;
    private final EntityType<?> type;
    private final double x, y, z;
    private final float yRot, xRot;
    /**
     * Minecraft's packet holds an int here and also sends velocity and head yaw, which this stub
     * leaves out.
     */
    private final Object data;

    public ClientboundAddEntityPacket(Entity entity) {
        id = entity.getId();
        uuid = entity.getUUID();
        type = entity.getType();
        x = entity.getX();
        y = entity.getY();
        z = entity.getZ();
        yRot = entity.getYRot();
        xRot = entity.getXRot();
        data = entity.getSpawnData();
    }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public EntityType<?> getType() { return type; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    /** What the entity's own spawn packet carries beside the vanilla fields (a Pokémon entity's Pokémon), or null. */
    public Object getData() { return data; }

    @Override public void handle(ClientGamePacketListener listener) { listener.handleAddEntity(this); }
}
