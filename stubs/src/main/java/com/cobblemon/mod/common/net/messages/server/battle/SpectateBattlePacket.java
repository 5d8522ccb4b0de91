/** Stand-in for Cobblemon's SpectateBattlePacket: a client asks to watch the battle of the player with this id. */
package com.cobblemon.mod.common.net.messages.server.battle;

import com.cobblemon.mod.common.api.net.NetworkPacket;
import java.util.UUID;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class SpectateBattlePacket implements NetworkPacket<SpectateBattlePacket> {
    public static final Type<SpectateBattlePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon", "spectate_battle"));
    private final UUID targetedEntityId;

    public SpectateBattlePacket(UUID targetedEntityId) {
        this.targetedEntityId = targetedEntityId;
    }

    public UUID getTargetedEntityId() { return targetedEntityId; }

    @Override
    public Type<SpectateBattlePacket> type() { return TYPE; }

    @Override
    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeLong(targetedEntityId.getMostSignificantBits());
        buffer.writeLong(targetedEntityId.getLeastSignificantBits());
    }

    public static SpectateBattlePacket decode(RegistryFriendlyByteBuf buffer) {
        return new SpectateBattlePacket(new UUID(buffer.readLong(), buffer.readLong()));
    }
}
