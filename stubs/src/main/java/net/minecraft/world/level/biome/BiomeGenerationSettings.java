/** Stand-in for Minecraft's BiomeGenerationSettings: a biome's placed features, one list per decoration step (carvers aren't kept). */
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;
import java.util.List;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class BiomeGenerationSettings {
    /**
     * Reads only features, skipping the carvers field that Minecraft's codec requires and decodes.
     */
    public static final MapCodec<BiomeGenerationSettings> CODEC = RegistryFileCodec.create(Registries.PLACED_FEATURE, PlacedFeature.DIRECT_CODEC).listOf()
            .<HolderSet<PlacedFeature>>xmap(HolderSet::direct, HolderSet::contents).listOf()
            .fieldOf("features").xmap(BiomeGenerationSettings::new, BiomeGenerationSettings::features);

    private final List<HolderSet<PlacedFeature>> features;

    public BiomeGenerationSettings(List<HolderSet<PlacedFeature>> features) { this.features = features; }

    public List<HolderSet<PlacedFeature>> features() { return features; }
}
