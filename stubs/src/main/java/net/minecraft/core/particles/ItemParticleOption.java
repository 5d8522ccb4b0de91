/** Stand-in for Minecraft's ItemParticleOption: bits of an item stack. */
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

/**
 * An empty stack is accepted here, whereas Minecraft's constructor throws for one.
 */
public record ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack item) implements ParticleOptions {
    @Override public ParticleType<ItemParticleOption> getType() { return type; }
    public ItemStack getItem() { return item; }
}
