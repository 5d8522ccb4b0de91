/** Stand-in for Cobblemon's BattleHealthChangePacket: new health of a battle slot (absolute with a max for allies, a fraction for foes). */
package com.cobblemon.mod.common.net.messages.client.battle;

import com.cobblemon.mod.common.api.net.NetworkPacket;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class BattleHealthChangePacket implements NetworkPacket<BattleHealthChangePacket> {
    public static final Type<BattleHealthChangePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon", "battle_health_change"));
    private final String pnx;
    private final float newHealth;
    private final Float newMaxHealth;

    public BattleHealthChangePacket(String pnx, float newHealth, Float newMaxHealth) {
        this.pnx = pnx;
        this.newHealth = newHealth;
        this.newMaxHealth = newMaxHealth;
    }

    public String getPnx() { return pnx; }
    public float getNewHealth() { return newHealth; }
    public Float getNewMaxHealth() { return newMaxHealth; }

    @Override
    public Type<BattleHealthChangePacket> type() { return TYPE; }

    @Override
    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(pnx);
        buffer.writeFloat(newHealth);
        buffer.writeBoolean(newMaxHealth != null);
        if (newMaxHealth != null) buffer.writeFloat(newMaxHealth);
    }

    public static BattleHealthChangePacket decode(RegistryFriendlyByteBuf buffer) {
        return new BattleHealthChangePacket(buffer.readUtf(), buffer.readFloat(), buffer.readBoolean() ? buffer.readFloat() : null);
    }
}
