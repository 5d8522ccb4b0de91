/** Stand-in for Cobblemon's BedrockParticleEffect: a loaded Snowstorm particle effect, by id. */
package com.cobblemon.mod.common.client.particle;

import net.minecraft.resources.ResourceLocation;

public class BedrockParticleEffect {
    private final ResourceLocation id;

    public BedrockParticleEffect(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() { return id; }
}
