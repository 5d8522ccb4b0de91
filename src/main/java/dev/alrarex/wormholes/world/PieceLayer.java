package dev.alrarex.wormholes.world;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;

/**
 * Cell placement of whole pieces.
 *
 * <p>The ground is split into square cells, each holding at most one piece.  Whether a cell holds a piece, and which
 * one, where and how turned, is drawn from a random seeded by the world seed, the cell and a salt, so every chunk a
 * piece reaches into agrees on it.
 */
final class PieceLayer {

    /** A kind of piece and its weight in the random pick. */
    record Kind(Zone shape, int weight) {
    }

    /** A piece placed in a cell. */
    record Piece(Kind kind, int x, int y, int z, Rotation rotation) {

        Zone shape() {
            return kind.shape();
        }

        /** Is the column {@code (wx, wz)} within {@code pad} of the piece? */
        boolean covers(int wx, int wz, int pad) {
            return shape().distanceTo(x, z, rotation, wx, wz, pad) <= pad;
        }

        /** Does any part of the piece reach into {@code chunk}? */
        boolean touches(ChunkPos chunk) {
            // One block beyond the shape's reach, so edge blocks never fall just outside the test.
            int reach = shape().reach() + 1;
            return x + reach >= chunk.getMinBlockX() && x - reach <= chunk.getMaxBlockX() &&
                    z + reach >= chunk.getMinBlockZ() && z - reach <= chunk.getMaxBlockZ();
        }
    }

    /** Could a piece of {@code reach} stand with its centre at {@code (x, z)}? */
    interface Fits {
        boolean test(CellFeature.Ground ground, int x, int z, int reach);
    }

    final int cell;

    private final List<Kind> kinds;

    private final int chance;

    private final int reach;

    private final long salt;

    private final Fits fits;

    private final Map<Long, Optional<Piece>> pieces = CellFeature.cache(64);

    PieceLayer(List<Kind> kinds, int chance, int minCell, long salt, Fits fits) {
        this.kinds = kinds;
        this.chance = chance;
        this.salt = salt;
        this.fits = fits;

        // The reach includes 2 blocks of margin, and is 32 + 2 with no kinds. The cell is wide
        // enough for a centred piece plus 8. For example, a largest shape reach of 10 gives reach
        // 12 and a cell of at least 32.
        reach = kinds.stream().mapToInt(k -> k.shape().reach()).max().orElse(32) + 2;
        cell = Math.max(minCell, 2 * reach + 8);
    }

    /**
     * Builds the part inside {@code chunk} of every piece that reaches into it.
     */
    void place(WorldGenLevel level, ChunkPos chunk, CellFeature.Ground ground) {
        int x0 = chunk.getMinBlockX(), z0 = chunk.getMinBlockZ();
        // A piece's centre lies in its own cell, so only cells within reach of the chunk's
        // 16-block span can hold a piece that touches it.
        for (int cx = Math.floorDiv(x0 - reach, cell); cx <= Math.floorDiv(x0 + 15 + reach, cell); cx++) {
            for (int cz = Math.floorDiv(z0 - reach, cell); cz <= Math.floorDiv(z0 + 15 + reach, cell); cz++) {
                Piece piece = piece(ground, cx, cz);
                if (piece != null && piece.touches(chunk)) {
                    piece.shape().placeTurned(level, chunk, piece.x(), piece.y(), piece.z(), piece.rotation());
                }
            }
        }
    }

    /** Is {@code (x, z)} within {@code pad} of a piece? */
    boolean covered(CellFeature.Ground ground, int x, int z, int pad) {
        // Only the 3×3 cells around (x, z) are searched. Every piece is found as long as pad plus
        // a shape's reach stays within one cell.
        for (int cx = Math.floorDiv(x, cell) - 1; cx <= Math.floorDiv(x, cell) + 1; cx++) {
            for (int cz = Math.floorDiv(z, cell) - 1; cz <= Math.floorDiv(z, cell) + 1; cz++) {
                Piece piece = piece(ground, cx, cz);
                if (piece != null && piece.covers(x, z, pad)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The piece for a cell, if any, cached per seed and cell. */
    @Nullable
    Piece piece(CellFeature.Ground ground, int cx, int cz) {
        // The key mixes in the seed so worlds with other seeds don't share entries.
        long key = ground.seed() ^ net.minecraft.world.level.ChunkPos.asLong(cx, cz);
        // The lock is not held while computing. Two threads may build the same cell, but both draw
        // from the same seeded random and store equal pieces.
        synchronized (pieces) {
            Optional<Piece> known = pieces.get(key);
            if (known != null) {
                return known.orElse(null);
            }
        }

        RandomSource random = CellFeature.random(ground.seed(), cx, cz, salt);
        Piece piece = null;
        // The chance is a percentage from 0 to 100.
        if (random.nextInt(100) < chance) {
            Kind kind = pick(random);
            int reach = kind.shape().reach();
            int margin = reach + 2;
            // This keeps the centre at least reach + 2 from the cell edges. If the cell is too
            // narrow, the cell's middle is used. For example, a cell of 40 with reach 10 gives
            // margin 12 and room 16, so x runs from cell·cx + 12 to + 27.
            int room = cell - 2 * margin;
            int x = cell * cx + (room > 0 ? margin + random.nextInt(room) : cell / 2);
            int z = cell * cz + (room > 0 ? margin + random.nextInt(room) : cell / 2);
            // The rotation is drawn even if the piece then fails to fit. Reordering these draws
            // changes every piece in every existing seed.
            Rotation rotation = Rotation.values()[random.nextInt(4)];
            if (fits.test(ground, x, z, reach)) {
                // The piece stands one block below the lowest ground found within its reach.
                piece = new Piece(kind, x, ground.lowest(x, z, reach) - 1, z, rotation);
            }
        }
        synchronized (pieces) {
            pieces.put(key, Optional.ofNullable(piece));
        }
        return piece;
    }

    private Kind pick(RandomSource random) {
        // The weights must sum to a positive number, or the bounded draw fails.
        int roll = random.nextInt(kinds.stream().mapToInt(Kind::weight).sum());
        for (Kind k : kinds) {
            roll -= k.weight();
            if (roll < 0) {
                return k;
            }
        }
        return kinds.get(0);
    }

    /**
     * Nine sample offsets: the centre, four at distance {@code r} along the axes and four on the diagonals.
     */
    static int[][] spread(int r) {
        // 7/10 approximates 1/√2, so the diagonal samples also sit about r away. For example, r =
        // 10 gives h = 7, a distance of about 9.9.
        int h = r * 7 / 10;
        return new int[][]{{0, 0}, {-r, 0}, {r, 0}, {0, -r}, {0, r},
                {-h, -h}, {h, -h}, {-h, h}, {h, h}};
    }

}
