package dev.alrarex.wormholes.world;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Base for unconfigured worldgen features that place per cell, with shared
 * hashing and seeded randomness helpers.
 */
public abstract class CellFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * The chunk generator and what it needs to answer base-height queries.
     */
    public record Ground(
            ChunkGenerator generator, LevelHeightAccessor level,
            RandomState randomState, long seed) {
        static Ground of(WorldGenLevel level, ChunkGenerator generator) {
            return new Ground(generator, level, level.getLevel().getChunkSource().randomState(),
                    level.getSeed());
        }

        /**
         * The generator's base surface height at a column.
         */
        public int at(int x, int z) {
            // Asks the generator rather than reading the level's placed blocks.
            return generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                    level, randomState);
        }

        /**
         * The lowest base height among the center, the four corners and the
         * four edge midpoints of a square of the given reach.
         */
        public int lowest(int x, int z, int reach) {
            // Samples reach half the reach each way; reach 7 gives h = 3, a 7-wide square. Dips
            // between the nine samples go unseen.
            int h = reach / 2;
            int low = at(x, z);
            for (int[] d : new int[][]{{-h, -h}, {h, -h}, {-h, h}, {h, h},
                    {0, -h}, {0, h}, {-h, 0}, {h, 0}}) {
                low = Math.min(low, at(x + d[0], z + d[1]));
            }
            return low;
        }
    }

    protected CellFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    /**
     * Places the feature at the given position and returns whether it placed
     * anything.
     */
    public abstract boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        return place(context.level(), context.chunkGenerator(), context.random(), context.origin());
    }

    /**
     * A random source keyed by the world seed, the cell position and a
     * per-feature salt.
     */
    static RandomSource random(long seed, int cx, int cz, long salt) {
        // Int cell coordinates widen to long before multiplying; the salt keeps features on the
        // same cell from sharing a stream.
        return RandomSource.create(seed ^ salt ^ cx * -7046029254386353131L ^ cz * -4417276706812531889L);
    }

    /**
     * A hash of the world seed, the cell position and a salt.
     */
    static long cellHash(long seed, int cx, int cz, long salt) {
        // The same inputs always give the same hash, which keeps layouts reproducible per seed.
        return mix(seed ^ cx * -7046029254386353131L ^ cz * -4417276706812531889L ^ salt);
    }

    /**
     * A small access-ordered cache that drops its least recently used entry
     * beyond the limit.
     */
    static <K, V> Map<K, V> cache(int limit) {
        // In access order even get reorders entries, so sharing a cache across threads needs
        // outside locking.
        return new LinkedHashMap<>(16, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > limit;
            }
        };
    }

    /**
     * Hashes a column position to a nonnegative long.
     */
    static long hash(int x, int z) {
        long h = x * -7046029254386353131L ^ z * -4417276706812531889L;
        h ^= h >>> 31;
        // The unsigned shift by 7 clears the top bits, leaving a value below 2^57.
        return Math.abs(h * -4658895280553007687L >>> 7);
    }

    /**
     * A 64-bit finalizer that spreads every input bit over the result.
     */
    static long mix(long h) {
        // Maps 0 to 0; callers add distinct offsets (h + 1, h + 2, ...) so that each draw from one
        // hash differs.
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        h *= -4265267296055464877L;
        return h ^ h >>> 33;
    }

    /**
     * Maps a hash's top 24 bits to [0, 1).
     */
    static double unit(long h) {
        // 24 bits fit a double exactly; the top value 2^24 − 1 gives just under 1, and 2^23 gives
        // 0.5.
        return (h >>> 40) / 16777216.0;
    }
}
