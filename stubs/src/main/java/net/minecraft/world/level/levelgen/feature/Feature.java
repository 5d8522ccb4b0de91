/** Stand-in for Minecraft's Feature: places itself from a context. */
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> configurationCodec;

    public Feature(Codec<FC> codec) { this.configurationCodec = codec; }

    public abstract boolean place(FeaturePlaceContext<FC> context);
}
