package dev.alrarex.wormholes.world;

import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Every trunk is a zone placed by {@link PieceLayer}: three tower trunks and fourteen outer ones, each
 * from its own zone file. */
public class UltraPlantFeature extends CellFeature {

    private static final String ZONE = "plant_282";

    private static final int TOWERS = 3;
    private static final int OUTERS = 14;

    private static final int FOOT_SPREAD = 3;

    /** cells kept clear between an outer trunk and any tower trunk. */
    private static final int CLEARANCE = 4;

    /** cells kept clear around the plant zone itself; no trunk places within this of it. */
    private static final int ZONE_CLEAR = 16;

    /**
     * Being a nested holder, Layers is initialised on its first use, so the seventeen zone files
     * load only when place or occupied first runs.
     */
    private static final class Layers {
        static final PieceLayer CORE = layer("tower", TOWERS, 80, 160, 117513765L,
            (ground, findX, findZ, reach) -> !nearZone(findX, findZ, reach));
        /** outer trunks keep clear of the zone and of every tower trunk. */
        static final PieceLayer OUTER = layer("outer", OUTERS, 30, 96, 753189L,
            (ground, findX, findZ, reach) -> !nearZone(findX, findZ, reach)
                && !nearCore(ground, findX, findZ, reach + CLEARANCE));

        static PieceLayer layer(String piece, int count, int chance, int minCell,
                                long salt, PieceLayer.Fits fits) {
            // This loads the files plant_282_tower1 to _tower3 and plant_282_outer1 to _outer14,
            // each with weight 1.
            return new PieceLayer(IntStream.rangeClosed(1, count)
                .mapToObj(i -> new PieceLayer.Kind(Zone.get(ZONE + "_" + piece + i), 1))
                .toList(), chance, minCell, salt, fits);
        }
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator chunkGenerator, RandomSource random, BlockPos origin) {
        Ground ground = Ground.of(level, chunkGenerator);
        ChunkPos chunk = new ChunkPos(origin);
        // Towers are placed before outer trunks in every chunk.
        Layers.CORE.place(level, chunk, ground);
        Layers.OUTER.place(level, chunk, ground);
        return true;
    }

    /** true over the plant zone or any trunk. */
    public static boolean occupied(Ground ground, int findX, int findZ) {
        // Even at reach 0, nearZone adds ZONE_CLEAR, so occupied also covers a 16-block margin
        // around the zone's box.
        return nearZone(findX, findZ, 0)
            || Layers.CORE.covered(ground, findX, findZ, FOOT_SPREAD)
            || Layers.OUTER.covered(ground, findX, findZ, FOOT_SPREAD);
    }

    private static boolean nearZone(int findX, int findZ, int reach) {
        // The repeated copy nearest the point is picked first, so the box test runs against that
        // copy and not only the base one.
        return Zone.get(ZONE).near(findX, findZ).overlaps(findX, findZ, reach + ZONE_CLEAR);
    }

    private static boolean nearCore(Ground ground, int findX, int findZ, int r) {
        for (int[] d : PieceLayer.spread(r)) {
            if (Layers.CORE.covered(ground, findX + d[0], findZ + d[1], FOOT_SPREAD)) {
                return true;
            }
        }
        return false;
    }
}
