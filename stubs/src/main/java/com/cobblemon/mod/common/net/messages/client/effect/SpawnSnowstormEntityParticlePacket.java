/** Stand-in for Cobblemon's SpawnSnowstormEntityParticlePacket: a particle effect at an entity's locators, maybe aimed at another entity. */
package com.cobblemon.mod.common.net.messages.client.effect;

import com.cobblemon.mod.common.api.net.NetworkPacket;
import com.cobblemon.mod.common.net.messages.client.animation.PlayPosableAnimationPacket;
import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class SpawnSnowstormEntityParticlePacket implements NetworkPacket<SpawnSnowstormEntityParticlePacket> {
    public static final Type<SpawnSnowstormEntityParticlePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon", "spawn_snowstorm_entity_particle"));
    private final ResourceLocation effectId;
    private final int sourceEntityId;
    private final List<String> locator;
    private final Integer targetedEntityId;
    private final List<String> targetLocator;

    public SpawnSnowstormEntityParticlePacket(ResourceLocation effectId, int sourceEntityId, List<String> locator, Integer targetedEntityId, List<String> targetLocator) {
        this.effectId = effectId;
        this.sourceEntityId = sourceEntityId;
        this.locator = locator;
        this.targetedEntityId = targetedEntityId;
        this.targetLocator = targetLocator;
    }

    public ResourceLocation getEffectId() { return effectId; }
    public int getSourceEntityId() { return sourceEntityId; }
    public List<String> getLocator() { return locator; }
    public Integer getTargetedEntityId() { return targetedEntityId; }
    public List<String> getTargetLocator() { return targetLocator; }

    @Override
    public Type<SpawnSnowstormEntityParticlePacket> type() { return TYPE; }

    @Override
    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(effectId.toString());
        buffer.writeInt(sourceEntityId);
        PlayPosableAnimationPacket.writeStrings(buffer, locator);
        buffer.writeBoolean(targetedEntityId != null);
        if (targetedEntityId != null) buffer.writeInt(targetedEntityId);
        PlayPosableAnimationPacket.writeStrings(buffer, targetLocator);
    }

    public static SpawnSnowstormEntityParticlePacket decode(RegistryFriendlyByteBuf buffer) {
        return new SpawnSnowstormEntityParticlePacket(ResourceLocation.parse(buffer.readUtf()), buffer.readInt(), PlayPosableAnimationPacket.readStrings(buffer),
            buffer.readBoolean() ? buffer.readInt() : null, PlayPosableAnimationPacket.readStrings(buffer));
    }
}
