package dev.alrarex.wormholes.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * The placement of plateaus and craters, derived purely from the world seed
 * and coordinates without touching the world.
 */
public final class CraterLayout {
    /**
     * The size of a plateau cell, in blocks; each cell holds at most one plateau.
     */
    static final int BIG_CELL = 576;
    /**
     * The inset from a plateau cell's edges within which its plateau's center lies.
     */
    static final int BIG_MARGIN = 160;
    /**
     * Percent chance that a plateau cell holds a plateau.
     */
    static final int BIG_CHANCE = 50;

    /**
     * The percent chance that a placed plateau is the small one.
     */
    static final int SMALL_PLATEAU_CHANCE = 30;

    /**
     * The size of a crater cell, the percent chance it stays empty, how many
     * positions are tried, and the clearance kept from plateaus.
     */
    static final int CRATER_CELL = 62;
    static final int CRATER_EMPTY = 20;
    static final int CRATER_ATTEMPTS = 3;
    static final int CLEAR = 3;

    /**
     * The number of crater pieces.
     */
    static final int PIECES = 11;

    /**
     * The fixed zone's position, repeated on a square lattice.
     */
    static final int ZONE_X = 130, ZONE_Z = 113, ZONE_REPEAT = 10_000;
    /**
     * The radius around the zone kept free of other plateaus.
     */
    static final int ZONE_ROOM = 640;
    /**
     * How near the zone a giant crater must be, and one crater in how many
     * qualifies.
     */
    static final int GIANT_NEAR = 300;
    static final int GIANT_ONE_IN = 3;
    /**
     * The most giants returned.
     */
    static final int GIANTS = 5;

    private static final String FOLDER = "crater_formations";

    /**
     * List index equals kind: 0 is the large plateau, also used for the zone, and 1 is the small
     * one.
     */
    static final List<BlockTemplate> PLATEAUS = Stream.of("plateau", "plateau_small")
            .map(name -> BlockTemplate.load(FOLDER, name)).toList();
    /**
     * piece_1 to piece_11 sit at indexes 0 to 10; the index is the crater kind.
     */
    static final List<BlockTemplate> CRATERS = IntStream.rangeClosed(1, PIECES)
            .mapToObj(i -> BlockTemplate.load(FOLDER, "piece_" + i)).toList();
    /**
     * Reach already takes the larger axis, so this bounds every piece under any turn.
     */
    static final int CRATER_REACH = CRATERS.stream().mapToInt(BlockTemplate::reach).max().orElse(0) + 1;

    /**
     * The cumulative odds of each crater piece, weighted by 1/sqrt of its
     * footprint area and normalized to end at 1.
     */
    private static final double[] CRATER_ODDS = odds();

    private static double[] odds() {
        double[] odds = new double[CRATERS.size()];
        double total = 0;
        for (int i = 0; i < odds.length; i++) {
            BlockTemplate template = CRATERS.get(i);
            int blocks = 0;
            for (int c = 0; c < template.sx() * template.sz(); c++) {
                if (template.filled(c)) {
                    blocks++;
                }
            }
            // Max(1, …) keeps an empty footprint from dividing by zero. Footprints of 100 and 400
            // columns weigh 0.1 and 0.05, giving cumulative 0.1 and 0.15, normalized to 0.667 and
            // 1.
            total += 1.0 / Math.sqrt(Math.max(1, blocks));
            odds[i] = total;
        }
        for (int i = 0; i < odds.length; i++) {
            odds[i] /= total;
        }
        return odds;
    }

    /**
     * Same order as PLATEAUS, so a plateau's kind indexes its footprint.
     */
    private static final List<Footprint> FOOTPRINTS = PLATEAUS.stream().map(Footprint::of).toList();

    /**
     * A layout per world seed, cleared once more than a handful accumulate.
     */
    private static final Map<Long, CraterLayout> LAYOUTS = new ConcurrentHashMap<>();

    private final long seed;
    /**
     * Each crater cell's decision, empty cells included.
     */
    private final Map<Long, Optional<Spot>> craters = new ConcurrentHashMap<>();

    private CraterLayout(long seed) {
        this.seed = seed;
    }

    static CraterLayout of(long seed) {
        // Drops every layout at once; a layout depends only on its seed, so a dropped one is
        // rebuilt on demand.
        if (LAYOUTS.size() > 16) {
            LAYOUTS.clear();
        }
        return LAYOUTS.computeIfAbsent(seed, CraterLayout::new);
    }

    long seed() {
        return seed;
    }

    /**
     * A placed template: its kind, position, quarter turns and mirroring.
     */
    public record Spot(BlockTemplate template, int kind, int x, int z, int turns, boolean mirror) {
        /**
         * Whether the world column lies over a filled column of the template.
         */
        boolean over(int wx, int wz) {
            int c = template.column(wx, wz, x, z, turns, mirror);
            return c >= 0 && template.filled(c);
        }
    }

    /**
     * A template's footprint as a padded map of planar distances to the
     * nearest filled column.
     */
    private record Footprint(int sx, int sz, int ox, int oz, float[] distance) {
        static Footprint of(BlockTemplate t) {
            // Pad so the distance map extends past the footprint.
            int pad = 5, sx = t.sx() + 2 * pad, sz = t.sz() + 2 * pad;
            float[] d = new float[sx * sz];
            Arrays.fill(d, Float.MAX_VALUE);
            for (int x = 0; x < t.sx(); x++) {
                for (int z = 0; z < t.sz(); z++) {
                    if (t.filled(x * t.sz() + z)) {
                        d[(x + pad) * sz + (z + pad)] = 0;
                    }
                }
            }
            // Two-pass chamfer: straight and diagonal steps in unit cells.
            float diagonal = (float) Math.sqrt(2);
            // The forward pass pulls from neighbours at lower x, the backward pass from higher x.
            // Two east and one north of a filled column scores 1 + √2 ≈ 2.41, against a true
            // distance of 2.24.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < sx; i++) {
                    int x = pass == 0 ? i : sx - 1 - i;
                    for (int j = 0; j < sz; j++) {
                        int z = pass == 0 ? j : sz - 1 - j;
                        int step = pass == 0 ? -1 : 1;
                        float best = d[x * sz + z];
                        if (x + step >= 0 && x + step < sx) {
                            best = Math.min(best, d[(x + step) * sz + z] + 1);
                        }
                        if (z + step >= 0 && z + step < sz) {
                            best = Math.min(best, d[x * sz + (z + step)] + 1);
                        }
                        if (x + step >= 0 && x + step < sx && z + step >= 0 && z + step < sz) {
                            best = Math.min(best, d[(x + step) * sz + (z + step)] + diagonal);
                        }
                        if (x + step >= 0 && x + step < sx && z - step >= 0 && z - step < sz) {
                            best = Math.min(best, d[(x + step) * sz + (z - step)] + diagonal);
                        }
                        d[x * sz + z] = best;
                    }
                }
            }
            // The origin shifts by the pad so that local() maps into the padded grid.
            return new Footprint(sx, sz, t.ox() + pad, t.oz() + pad, d);
        }
    }

    /**
     * The giant craters near the zone: craters within {@link #GIANT_NEAR}
     * blocks that pass a one-in-{@link #GIANT_ONE_IN} draw, nearest first, at
     * most {@link #GIANTS} of them.
     */
    public static List<Spot> giants(long seed, Spot zone) {
        CraterLayout layout = of(seed);
        var found = new ArrayList<Spot>();
        // 300 / 62 + 1 = 5 cells each way. A crater's anchor lies inside its own cell, so none
        // within 300 blocks is missed. Distance is measured between anchors, not footprints.
        int r = GIANT_NEAR / CRATER_CELL + 1, cx = Math.floorDiv(zone.x(), CRATER_CELL),
                cz = Math.floorDiv(zone.z(), CRATER_CELL);
        for (int i = cx - r; i <= cx + r; i++) {
            for (int j = cz - r; j <= cz + r; j++) {
                Spot crater = layout.crater(i, j);
                if (crater == null || Math.hypot(crater.x() - zone.x(), crater.z() - zone.z()) > GIANT_NEAR) {
                    continue;
                }
                // Its own salt keeps this draw independent of the crater's; it passes for draws
                // below 1/3.
                if (CellFeature.unit(CellFeature.cellHash(seed, i, j, 399943)) * GIANT_ONE_IN < GIANT_ONE_IN - 2) {
                    found.add(crater);
                }
            }
        }
        found.sort(Comparator.comparingDouble(s -> Math.hypot(s.x() - zone.x(), s.z() - zone.z())));
        // Sorting before the cut keeps the nearest five.
        return found.subList(0, Math.min(GIANTS, found.size()));
    }

    /**
     * The zone nearest the position: the large plateau, unturned, at the
     * nearest copy of the zone lattice.
     */
    public static Spot zone(int x, int z) {
        // Rounds to the nearest lattice copy: x = 5200 gives 5070 / 10000 ≈ 0.51, which rounds to
        // 1, so zx = 10130.
        int zx = ZONE_X + (int) Math.round((x - ZONE_X) / (double) ZONE_REPEAT) * ZONE_REPEAT;
        int zz = ZONE_Z + (int) Math.round((z - ZONE_Z) / (double) ZONE_REPEAT) * ZONE_REPEAT;
        return new Spot(PLATEAUS.get(0), 0, zx, zz, 0, false);
    }

    /**
     * The plateau owned by a cell, if it rolled one: successive hash draws
     * decide presence, kind, position, turns and mirroring. Never within
     * {@link #ZONE_ROOM} of the zone.
     */
    @Nullable
    Spot plateau(int cx, int cz) {
        long h = CellFeature.cellHash(seed, cx, cz, 7999975);
        // Each draw h + 1 to h + 6 passes through mix, so presence, kind, position, turns and
        // mirror are independent. Nothing is cached, and the same cell always yields the same
        // plateau.
        if (CellFeature.unit(CellFeature.mix(h + 1)) * 100 >= BIG_CHANCE) {
            return null;
        }
        var small = CellFeature.unit(CellFeature.mix(h + 2)) * 100 < SMALL_PLATEAU_CHANCE;
        int kind = small ? 1 : 0;
        // The center offset is in [160, 415] within the 576-block cell, a 256-block range.
        int x = cx * BIG_CELL + BIG_MARGIN + (int) (CellFeature.unit(CellFeature.mix(h + 3)) * (BIG_CELL - 2 * BIG_MARGIN)),
                z = cz * BIG_CELL + BIG_MARGIN + (int) (CellFeature.unit(CellFeature.mix(h + 4)) * (BIG_CELL - 2 * BIG_MARGIN));
        Spot zone = zone(x, z);
        // Compared against the zone nearest the plateau itself.
        if (Math.hypot(x - zone.x(), z - zone.z()) < ZONE_ROOM) {
            return null;
        }
        return new Spot(PLATEAUS.get(kind), kind, x, z, (int) (CellFeature.unit(CellFeature.mix(h + 5)) * 4),
                CellFeature.unit(CellFeature.mix(h + 6)) < 0.5);
    }

    /**
     * The planar distance from a column to the nearest plateau footprint,
     * counting the zone; {@link Float#MAX_VALUE} when none is in range.
     */
    float plateauDistance(int x, int z) {
        Spot zone = zone(x, z);
        Footprint zf = FOOTPRINTS.get(0);
        // The zone plateau is unturned and unmirrored, matching zone().
        int zk = BlockTemplate.local(x, z, zone.x(), zone.z(), 0, false, zf.ox(), zf.oz(), zf.sx(), zf.sz());
        float best = zk >= 0 ? zf.distance()[zk] : Float.MAX_VALUE;
        // Only the 3 × 3 cells around are checked. A plateau two cells away has its center more
        // than 576 + 160 = 736 blocks off, so this holds while its reach plus padding stays below
        // that.
        int cx = Math.floorDiv(x, BIG_CELL), cz = Math.floorDiv(z, BIG_CELL);
        for (int i = cx - 1; i <= cx + 1; i++) {
            for (int j = cz - 1; j <= cz + 1; j++) {
                Spot p = plateau(i, j);
                if (p == null) {
                    continue;
                }
                Footprint f = FOOTPRINTS.get(p.kind());
                int k = BlockTemplate.local(x, z, p.x(), p.z(), p.turns(), p.mirror(), f.ox(), f.oz(), f.sx(), f.sz());
                if (k >= 0) {
                    best = Math.min(best, f.distance()[k]);
                }
            }
        }
        return best;
    }

    /**
     * The crater owned by a cell, if any, remembered per cell.
     */
    @Nullable
    Spot crater(int cx, int cz) {
        // cx fills the high 32 bits and cz the low 32, masked to stop sign extension; (−1, −1)
        // gives all ones, and no two cells share a key.
        long key = (long) cx << 32 ^ cz & 0xFFFF_FFFFL;
        Optional<Spot> known = craters.get(key);
        if (known != null) {
            return known.orElse(null);
        }
        Spot spot = pick(cx, cz);
        // Clears everything past 100 000 cells; entries are recomputable from the seed.
        if (craters.size() > 100_000) {
            craters.clear();
        }
        // putIfAbsent keeps whichever thread stored first; both computed the same spot.
        craters.putIfAbsent(key, Optional.ofNullable(spot));
        return spot;
    }

    /**
     * Decides a cell's crater: presence, then up to {@link #CRATER_ATTEMPTS}
     * draws of piece, position, turns and mirroring, keeping the first clear
     * of the plateaus.
     */
    @Nullable
    private Spot pick(int cx, int cz) {
        long cell = CellFeature.cellHash(seed, cx, cz, 12888037);
        if (CellFeature.unit(CellFeature.mix(cell + 1)) * 100 < CRATER_EMPTY) {
            return null;
        }
        for (int attempt = 0; attempt < CRATER_ATTEMPTS; attempt++) {
            // Offsets 31, 62 and 93 give each attempt its own hash.
            long h = CellFeature.mix(cell + 31L * (attempt + 1));
            // Inverse transform over the cumulative odds.
            double roll = CellFeature.unit(CellFeature.mix(h + 1));
            int kind = 0;
            // Picks the first kind whose cumulative odds reach the roll; the length bound makes
            // the last piece the fallback.
            while (kind < CRATER_ODDS.length - 1 && roll > CRATER_ODDS[kind]) {
                kind++;
            }
            // The anchor lies anywhere in the 62-block cell, from cx·62 to cx·62 + 61.
            int x = cx * CRATER_CELL + (int) (CellFeature.unit(CellFeature.mix(h + 2)) * CRATER_CELL),
                    z = cz * CRATER_CELL + (int) (CellFeature.unit(CellFeature.mix(h + 3)) * CRATER_CELL);
            Spot spot = new Spot(CRATERS.get(kind), kind, x, z,
                    (int) (CellFeature.unit(CellFeature.mix(h + 4)) * 4),
                    CellFeature.unit(CellFeature.mix(h + 5)) < 0.5);
            if (clearOfPlateaus(spot)) {
                return spot;
            }
        }
        // When every attempt is blocked the cell stays empty, and crater() remembers that too.
        return null;
    }

    /**
     * Whether every filled column of the crater, sampled on a two-block grid,
     * stays more than {@link #CLEAR} blocks from any plateau.
     */
    private boolean clearOfPlateaus(Spot spot) {
        int r = spot.template().reach();
        for (int x = spot.x() - r; x <= spot.x() + r; x += 2) {
            for (int z = spot.z() - r; z <= spot.z() + r; z += 2) {
                // Each sample may evaluate up to nine plateaus, so the cost grows with the square
                // of the reach.
                if (spot.over(x, z) && plateauDistance(x, z) <= CLEAR) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Whether the column lies over some crater's footprint.
     */
    boolean onCrater(int x, int z) {
        // The number of cells needed each way, rounded up: a CRATER_REACH of 40 needs 1, which is
        // a 3 × 3 scan.
        int r = (CRATER_REACH + CRATER_CELL - 1) / CRATER_CELL;
        int cx = Math.floorDiv(x, CRATER_CELL), cz = Math.floorDiv(z, CRATER_CELL);
        for (int i = cx - r; i <= cx + r; i++) {
            for (int j = cz - r; j <= cz + r; j++) {
                Spot spot = crater(i, j);
                if (spot != null && spot.over(x, z)) {
                    return true;
                }
            }
        }
        return false;
    }
}
