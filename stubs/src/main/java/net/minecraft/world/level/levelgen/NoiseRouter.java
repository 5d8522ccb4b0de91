/** Stand-in for Minecraft's NoiseRouter: of the router's density functions, only the final density is kept (the others feed aquifers, ore veins and biomes, left out here). */
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;

public record NoiseRouter(DensityFunction finalDensity) {
    /**
     * The game's other required keys go unread.
     */
    public static final Codec<NoiseRouter> CODEC = DensityFunction.HOLDER_HELPER_CODEC.fieldOf("final_density").xmap(NoiseRouter::new, NoiseRouter::finalDensity).codec();
}
