/** Stand-in for Minecraft's FixedBiomeSource: one biome everywhere. */
package net.minecraft.world.level.biome;

import java.util.Set;
import net.minecraft.core.Holder;

public class FixedBiomeSource {
    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) { this.biome = biome; }

    public Set<Holder<Biome>> possibleBiomes() { return Set.of(biome); }
    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return biome; }
}
