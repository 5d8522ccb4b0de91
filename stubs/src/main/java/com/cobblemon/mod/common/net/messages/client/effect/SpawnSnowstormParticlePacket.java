/** Stand-in for Cobblemon's SpawnSnowstormParticlePacket: a particle effect at a position. */
package com.cobblemon.mod.common.net.messages.client.effect;

import com.cobblemon.mod.common.api.net.NetworkPacket;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public class SpawnSnowstormParticlePacket implements NetworkPacket<SpawnSnowstormParticlePacket> {
    public static final Type<SpawnSnowstormParticlePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon", "spawn_snowstorm_particle"));
    private final ResourceLocation effectId;
    private final Vec3 position;

    public SpawnSnowstormParticlePacket(ResourceLocation effectId, Vec3 position) {
        this.effectId = effectId;
        this.position = position;
    }

    public ResourceLocation getEffectId() { return effectId; }
    public Vec3 getPosition() { return position; }

    @Override
    public Type<SpawnSnowstormParticlePacket> type() { return TYPE; }

    @Override
    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(effectId.toString());
        buffer.writeDouble(position.x);
        buffer.writeDouble(position.y);
        buffer.writeDouble(position.z);
    }

    public static SpawnSnowstormParticlePacket decode(RegistryFriendlyByteBuf buffer) {
        return new SpawnSnowstormParticlePacket(ResourceLocation.parse(buffer.readUtf()), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }
}
