/** Stand-in for Cobblemon's SetPartyReferencePacket: tells a client which party store is its own. */
package com.cobblemon.mod.common.net.messages.client.storage.party;

import com.cobblemon.mod.common.api.net.NetworkPacket;
import java.util.UUID;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class SetPartyReferencePacket implements NetworkPacket<SetPartyReferencePacket> {
    public static final Type<SetPartyReferencePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon", "set_party_reference"));
    private final UUID storeID;

    public SetPartyReferencePacket(UUID storeID) {
        this.storeID = storeID;
    }

    public UUID getStoreID() { return storeID; }

    @Override
    public Type<SetPartyReferencePacket> type() { return TYPE; }

    @Override
    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeLong(storeID.getMostSignificantBits());
        buffer.writeLong(storeID.getLeastSignificantBits());
    }

    public static SetPartyReferencePacket decode(RegistryFriendlyByteBuf buffer) {
        return new SetPartyReferencePacket(new UUID(buffer.readLong(), buffer.readLong()));
    }
}
