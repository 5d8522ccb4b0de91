/** Stand-in for Cobblemon's BattleSwitchPokemonPacket: a Pokémon switched into a battle slot (absolute health for allies, a fraction for foes). */
package com.cobblemon.mod.common.net.messages.client.battle;

import com.cobblemon.mod.common.api.net.NetworkPacket;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.UUID;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class BattleSwitchPokemonPacket implements NetworkPacket<BattleSwitchPokemonPacket> {
    public static final Type<BattleSwitchPokemonPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon", "battle_switch_pokemon"));
    private final String pnx;
    private final UUID uuid;
    private final float hp, maxHp;
    private final boolean isAlly;

    /**
     * The illusion argument is ignored in this stub, unlike Cobblemon, which sends the disguise's
     * look in place of the real Pokémon's.
     */
    public BattleSwitchPokemonPacket(String pnx, BattlePokemon newPokemon, boolean isAlly, BattlePokemon illusion) {
        this(pnx, newPokemon.getUuid(), isAlly ? newPokemon.getHealth() : newPokemon.getHealth() / (float) Math.max(1, newPokemon.getMaxHealth()),
            newPokemon.getMaxHealth(), isAlly);
    }

    public BattleSwitchPokemonPacket(String pnx, UUID uuid, float hp, float maxHp, boolean isAlly) {
        this.pnx = pnx;
        this.uuid = uuid;
        this.hp = hp;
        this.maxHp = maxHp;
        this.isAlly = isAlly;
    }

    public String getPnx() { return pnx; }
    public UUID getUuid() { return uuid; }
    public float getHp() { return hp; }
    public float getMaxHp() { return maxHp; }
    public boolean isAlly() { return isAlly; }

    @Override
    public Type<BattleSwitchPokemonPacket> type() { return TYPE; }

    @Override
    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(pnx);
        buffer.writeLong(uuid.getMostSignificantBits());
        buffer.writeLong(uuid.getLeastSignificantBits());
        buffer.writeFloat(hp);
        buffer.writeFloat(maxHp);
        buffer.writeBoolean(isAlly);
    }

    public static BattleSwitchPokemonPacket decode(RegistryFriendlyByteBuf buffer) {
        return new BattleSwitchPokemonPacket(buffer.readUtf(), new UUID(buffer.readLong(), buffer.readLong()), buffer.readFloat(), buffer.readFloat(), buffer.readBoolean());
    }
}
