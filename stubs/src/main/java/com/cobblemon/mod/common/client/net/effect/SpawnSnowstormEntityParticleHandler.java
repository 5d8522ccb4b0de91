/** Stand-in for Cobblemon's SpawnSnowstormEntityParticleHandler: would spawn the effect at the entity's locators (particles are not rebuilt). */
package com.cobblemon.mod.common.client.net.effect;

import com.cobblemon.mod.common.net.messages.client.effect.SpawnSnowstormEntityParticlePacket;
import net.minecraft.client.Minecraft;

public final class SpawnSnowstormEntityParticleHandler {
    public static final SpawnSnowstormEntityParticleHandler INSTANCE = new SpawnSnowstormEntityParticleHandler();

    private SpawnSnowstormEntityParticleHandler() {}

    /**
     * Spawns nothing in this stub, unlike Cobblemon, which spawns the effect.
     */
    public void handle(SpawnSnowstormEntityParticlePacket packet, Minecraft client) {}
}
