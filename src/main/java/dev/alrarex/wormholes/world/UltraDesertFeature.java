package dev.alrarex.wormholes.world;

import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Ultra Desert: two {@link PieceLayer}s scattered around the desert_284 zone.
 *
 * <p><b>The plaza</b> ({@code desert_284_rock1}): widely spaced copies kept
 * off the game ground.</p>
 *
 * <p><b>The rocks</b> ({@code desert_284_rock2-41}), weighted by 60/reach,
 * kept off the game ground and away from the plaza copies.</p>
 */
public class UltraDesertFeature extends CellFeature {
    /**
     * Piece names are built from this as desert_284_rock1 through desert_284_rock41.
     */
    private static final String ZONE = "desert_284";
    /** Last rock piece index. */
    private static final int PIECES = 41;

    /** Extra distance rocks keep from plaza copies. */
    private static final int CLEARANCE = 6;
    /** Weight numerator: a piece's weight is WEIGHT / reach. */
    private static final int WEIGHT = 60;

    /** Per-layer scatter policy. */
    private static final class Layers {
        /** Plaza: far-apart copies outside the game ground. */
        static final PieceLayer PLAZA = layer(1, 1, 35, 384, 9_544_357L,
                (ground, x, z, reach) -> !onGameGround(x, z, reach));
        /** Rocks: outside the game ground and away from the plaza. */
        static final PieceLayer ROCKS = layer(2, PIECES, 55, 56, 855_077L,
                (ground, x, z, reach) -> !onGameGround(x, z, reach) && !nearPlaza(ground, x, z, reach + CLEARANCE));

        /**
         * A piece's weight is WEIGHT / reach, floored and at least 1. Reach 12 gives 5, reach 20
         * gives 3, and any reach over 60 gives 1; a reach of 0 counts as 1.
         */
        static PieceLayer layer(int first, int last, int chance, int minCell, long salt, PieceLayer.Fits fits) {
            return new PieceLayer(IntStream.rangeClosed(first, last)
                    .mapToObj(i -> Zone.get(ZONE + "_rock" + i))
                    .map(shape -> new PieceLayer.Kind(shape, Math.max(1, WEIGHT / Math.max(1, shape.reach()))))
                    .toList(), chance, minCell, salt, fits);
        }
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator chunkGenerator, RandomSource random, BlockPos origin) {
        Ground ground = Ground.of(level, chunkGenerator);
        ChunkPos chunk = new ChunkPos(origin);
        Layers.PLAZA.place(level, chunk, ground);
        // Rocks query plaza pieces through nearPlaza; the plaza layer never looks at rocks.
        Layers.ROCKS.place(level, chunk, ground);
        return true;
    }

    /** True when the desert zone surrounds any spread point around (x, z). */
    private static boolean onGameGround(int x, int z, int r) {
        Zone zone = Zone.get(ZONE);
        // A single spread point over 0.02 is enough to reject the spot.
        for (int[] d : PieceLayer.spread(r))
            if (zone.surrounds(x + d[0], z + d[1]) > 0.02) return true;
        return false;
    }

    /** True when a plaza copy in a neighbouring cell covers any spread point around (x, z). */
    private static boolean nearPlaza(Ground ground, int x, int z, int r) {
        // Only the 3x3 block of plaza cells around (x, z) is searched, so a plaza copy is caught
        // only from an adjacent cell.
        int cell = Layers.PLAZA.cell;
        for (int cx = Math.floorDiv(x, cell) - 1; cx <= Math.floorDiv(x, cell) + 1; cx++)
            for (int cz = Math.floorDiv(z, cell) - 1; cz <= Math.floorDiv(z, cell) + 1; cz++) {
                var plaza = Layers.PLAZA.piece(ground, cx, cz);
                if (plaza != null)
                    for (int[] d : PieceLayer.spread(r))
                        if (plaza.covers(x + d[0], z + d[1], 3)) return true;
            }
        return false;
    }
}
