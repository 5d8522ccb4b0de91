/** Stand-in for Minecraft's NoiseBasedChunkGenerator: terrain from its noise settings' final density, block by block (no caves, carvers, aquifers, ore veins, surface rules or biome blending). */
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(FixedBiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) { super(biomeSource); this.settings = settings; }

    public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }
    @Override public int getSeaLevel() { return settings.value().seaLevel(); }

    /** Above 0 the default block, else below the sea level the default fluid, else air. */
    private BlockState stateAt(int x, int y, int z) {
        NoiseGeneratorSettings s = settings.value();
        if (s.noiseRouter().finalDensity().compute(new DensityFunction.SinglePointContext(x, y, z)) > 0) return s.defaultBlock();
        return y < s.seaLevel() ? s.defaultFluid() : Blocks.AIR.defaultBlockState();
    }

    private int minY(LevelHeightAccessor level) { return Math.max(settings.value().noiseSettings().minY(), level.getMinBuildHeight()); }
    private int maxY(LevelHeightAccessor level) { NoiseSettings n = settings.value().noiseSettings(); return Math.min(n.minY() + n.height(), level.getMaxBuildHeight()); }

    /** The y above the highest block of the column that the heightmap counts, from the density alone. */
    @Override public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        for (int y = maxY(level) - 1; y >= minY(level); y--) if (type.isOpaque().test(stateAt(x, y, z))) return y + 1;
        return minY(level);
    }

    /**
     * Fills at once and returns nothing; the game's fillFromNoise returns a future of the chunk.
     */
    @Override public void fillFromNoise(RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = pos.getMinBlockX(); x <= pos.getMaxBlockX(); x++)
            for (int z = pos.getMinBlockZ(); z <= pos.getMaxBlockZ(); z++)
                for (int y = minY(chunk); y < maxY(chunk); y++) {
                    BlockState state = stateAt(x, y, z);
                    if (!state.isAir()) chunk.setBlockState(at.set(x, y, z), state, false);
                }
    }
}
