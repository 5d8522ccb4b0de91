/** Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: ids of entities the client drops. */
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet<ClientGamePacketListener> {
    private final IntList entityIds;

    public ClientboundRemoveEntitiesPacket(int... ids) { this.entityIds = new IntArrayList(ids); }

    public IntList getEntityIds() { return entityIds; }

    @Override public void handle(ClientGamePacketListener listener) { listener.handleRemoveEntities(this); }
}
