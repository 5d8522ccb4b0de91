/** Stand-in for Cobblemon's BattleChallengePacket: a client challenges an entity to a battle with one of its Pokémon. */
package com.cobblemon.mod.common.net.messages.server;

import com.cobblemon.mod.common.api.net.NetworkPacket;
import com.cobblemon.mod.common.battles.BattleFormat;
import java.util.UUID;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class BattleChallengePacket implements NetworkPacket<BattleChallengePacket> {
    public static final Type<BattleChallengePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon", "battle_challenge"));
    private final int targetedEntityId;
    private final UUID selectedPokemonId;
    private final BattleFormat battleFormat;

    public BattleChallengePacket(int targetedEntityId, UUID selectedPokemonId, BattleFormat battleFormat) {
        this.targetedEntityId = targetedEntityId;
        this.selectedPokemonId = selectedPokemonId;
        this.battleFormat = battleFormat;
    }

    public int getTargetedEntityId() { return targetedEntityId; }
    public UUID getSelectedPokemonId() { return selectedPokemonId; }
    public BattleFormat getBattleFormat() { return battleFormat; }

    @Override
    public Type<BattleChallengePacket> type() { return TYPE; }

    @Override
    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeInt(targetedEntityId);
        buffer.writeLong(selectedPokemonId.getMostSignificantBits());
        buffer.writeLong(selectedPokemonId.getLeastSignificantBits());
        // In this stub only the slots-per-actor count crosses the wire, so decode turns any format
        // into Gen 9 doubles (more than one slot) or Gen 9 singles. Cobblemon writes the whole
        // battle format.
        buffer.writeVarInt(battleFormat.getBattleType().getSlotsPerActor());
    }

    public static BattleChallengePacket decode(RegistryFriendlyByteBuf buffer) {
        return new BattleChallengePacket(buffer.readInt(), new UUID(buffer.readLong(), buffer.readLong()),
            buffer.readVarInt() > 1 ? BattleFormat.Companion.getGEN_9_DOUBLES() : BattleFormat.Companion.getGEN_9_SINGLES());
    }
}
