package dev.alrarex.wormholes.world;

import dev.alrarex.wormholes.DesertBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * Ultra desert sand: a broad drift noise, with a weak finer octave, splits
 * the field into patches of white sand, warm sand and pearl sand. Sand in
 * the top DEPTH blocks of every column is swapped for the picked block.
 */
public class UltraDesertSandFeature extends CellFeature {
    private static final String WARM_SAND = "chipped:warm_sand";
    private static final String PEARL_SAND = "chipped:pearl_sand";
    private static final int DEPTH = 4;

    /** Broad drift scale. */
    private static final double SCALE = 1d / 28;
    /** Finer octave, weighted low to break up the patch edges. */
    private static final double MICRO = 4 * SCALE;
    /**
     * The octave weights sum to 1, so v stays in the noise range. For example, 0.8 * 0.6 + 0.2 *
     * (-0.1) = 0.46, which picks warm sand.
     */
    private static final double WARM = 0.42;
    private static final double PEARL = -0.42;

    /**
     * Shared by all worlds and rebuilt whenever a different seed asks. Access goes through the
     * synchronized noise(long).
     */
    private static long noiseSeed;
    private static SimplexNoise noise;

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator chunkGenerator, RandomSource random, BlockPos origin) {
        var sand = DesertBlocks.WHITE_SAND.get().defaultBlockState();
        var warm = mixIn(WARM_SAND, sand);
        var pearl = mixIn(PEARL_SAND, sand);
        var drifts = noise(level.getSeed());
        ChunkPos chunk = new ChunkPos(origin);
        var pos = new BlockPos.MutableBlockPos();
        for (int x = chunk.getMinBlockX(); x <= chunk.getMaxBlockX(); x++)
            for (int z = chunk.getMinBlockZ(); z <= chunk.getMaxBlockZ(); z++) {
                // High values pick warm sand, low values pearl sand, the rest stays plain.
                double v = 0.8 * drifts.getValue(x * SCALE, z * SCALE)
                        + 0.2 * drifts.getValue(x * MICRO, z * MICRO);
                var pick = v > WARM ? warm : v < PEARL ? pearl : sand;
                int top = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                // Covers DEPTH blocks, from top down to top - 3.
                for (int y = top; y > top - DEPTH; y--) {
                    var here = level.getBlockState(pos.set(x, y, z));
                    // Only vanilla sand and the base white sand are swapped, and blocks already
                    // holding the pick are left alone. The identity test works because block
                    // states are shared instances.
                    if ((here.is(Blocks.SAND) || here == sand) && here != pick) level.setBlock(pos, pick, 2);
                }
            }
        return true;
    }

    /** The mix block, or the base sand when it is missing (air) or vanilla sand. */
    private static BlockState mixIn(String id, BlockState sand) {
        var state = Zone.block(id);
        // When a mix block resolves to air or vanilla sand, plain white sand stands in, so that
        // band writes nothing new.
        return state.isAir() || state.is(Blocks.SAND) ? sand : state;
    }

    private static synchronized SimplexNoise noise(long seed) {
        if (noise == null || noiseSeed != seed) {
            // Salted so the drift field differs from noise seeded with the bare world seed.
            noise = new SimplexNoise(RandomSource.create(seed ^ 0x5A4D5L));
            noiseSeed = seed;
        }
        return noise;
    }
}
