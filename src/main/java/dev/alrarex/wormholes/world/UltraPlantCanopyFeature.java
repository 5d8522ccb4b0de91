/*
 * Scatters rough blobs of persistent dark oak leaves over the terrain, one per cell of a 7-block
 * grid, and fills only air. For each chunk, place visits every cell whose blob could reach into
 * it. It derives that blob's centre and radius from a hash of the cell and the ground seed, so
 * neighbouring chunks compute the same blob and its edges meet. The centre sits slightly below the
 * ground height at its column. That height is cached per seed and column in a static map shared
 * across calls.
 */
package dev.alrarex.wormholes.world;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A broad leaf mantle: one rough, slightly sunk blob of persistent dark oak leaves per cell, set only
 * into air. Leaves only; the blocks already there are never touched. */
public class UltraPlantCanopyFeature extends CellFeature {

    // spacing of the cells that each hold one canopy centre
    private static final int SPACING = 7;
    private static final double RADIUS_MIN = 2.5;
    private static final double RADIUS_MAX = 4.2;
    private static final double FLAT = 1.0; // vertical radius as a share of the horizontal one
    private static final double SINK = 0.12; // centre sunk below the surface by this share of the vertical radius
    private static final double ROUGH = 0.10;
    private static final BlockState LEAVES = Blocks.DARK_OAK_LEAVES.defaultBlockState()
        .setValue(LeavesBlock.PERSISTENT, true);
    private static final Map<Long, Integer> HEIGHTS = cache(4096);

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator chunkGenerator, RandomSource random, BlockPos origin) {
        Ground ground = Ground.of(level, chunkGenerator);
        ChunkPos chunk = new ChunkPos(origin);
        // With RADIUS_MAX 4.2, pad is ceil(4.2) + 1 = 6, so cells whose centres lie up to 6 blocks
        // outside the chunk are still visited.
        int pad = Mth.ceil(RADIUS_MAX) + 1;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // every cell whose canopy can reach into this chunk
        for (int i = Math.floorDiv(chunk.getMinBlockX() - pad, SPACING);
             i <= Math.floorDiv(chunk.getMaxBlockX() + pad, SPACING); i++) {
            for (int k = Math.floorDiv(chunk.getMinBlockZ() - pad, SPACING);
                 k <= Math.floorDiv(chunk.getMaxBlockZ() + pad, SPACING); k++) {
                long h = mix(hash(i, k) ^ ground.seed());
                // Hash bits 0-7 place the centre within its cell: cell i = 2 with a byte of 255
                // gives (2 + 1) * 7 = 21.
                double cx = (i + ((h & 0xff) / 255.0)) * SPACING;
                double cz = (k + (((h >>> 8) & 0xff) / 255.0)) * SPACING;
                // Hash bits 16-23 scale the radius between the bounds: a byte of 0 gives 2.5, 255
                // gives 4.2, and 128 gives about 3.35.
                double r = RADIUS_MIN + ((h >>> 16) & 0xff) / 255.0 * (RADIUS_MAX - RADIUS_MIN);
                double ry = r * FLAT;
                int minX = Math.max(chunk.getMinBlockX(), Mth.floor(cx - r));
                int maxX = Math.min(chunk.getMaxBlockX(), Mth.ceil(cx + r));
                int minZ = Math.max(chunk.getMinBlockZ(), Mth.floor(cz - r));
                int maxZ = Math.min(chunk.getMaxBlockZ(), Mth.ceil(cz + r));
                // The blob's box, clipped to this chunk, is empty, so the blob lies entirely
                // outside it.
                if (minX > maxX || minZ > maxZ) {
                    continue;
                }
                // sunk into the surface
                double cy = height(ground, Mth.floor(cx), Mth.floor(cz)) - ry * SINK;
                for (int x = minX; x <= maxX; x++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        for (int y = Mth.floor(cy - ry); y <= Mth.ceil(cy + ry); y++) {
                            double dx = (x + 0.5 - cx) / r;
                            double dy = (y + 0.5 - cy) / ry;
                            double dz = (z + 0.5 - cz) / r;
                            // per-block jitter of the blob's edge
                            double rough = (mix(hash(x, z) ^ (y * 7146057691288625177L)) & 0xffff) / 65535.0;
                            // The edge test passes at up to 1.1 and as low as 0.9. The jitter is
                            // hashed from x, z and y, so a block at the border gets the same
                            // answer whichever chunk asks.
                            if (dx * dx + dy * dy + dz * dz > 1.0 + ROUGH * (rough * 2.0 - 1.0)) {
                                continue;
                            }
                            cursor.set(x, y, z);
                            if (level.getBlockState(cursor).isAir()) {
                                level.setBlock(cursor, LEAVES, 2);
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    private static int height(Ground ground, int findX, int findZ) {
        long key = ground.seed() ^ ChunkPos.asLong(findX, findZ);
        // The lock is not held while ground.at runs. Two threads can therefore both miss and both
        // compute, and the later put simply replaces the earlier value.
        synchronized (HEIGHTS) {
            Integer hit = HEIGHTS.get(key);
            if (hit != null) {
                return hit;
            }
        }
        int value = ground.at(findX, findZ);
        synchronized (HEIGHTS) {
            HEIGHTS.put(key, value);
        }
        return value;
    }
}
