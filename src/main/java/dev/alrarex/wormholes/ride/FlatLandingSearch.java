package dev.alrarex.wormholes.ride;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

import org.jetbrains.annotations.Nullable;

/**
 * Bounded landing scan, advanced in time-limited slices by the tick loop.
 * Candidates on a grid around the plan are screened by generator heights
 * first, then checked against the loaded world.
 *
 * <p>A spot qualifies when the ground across its footprint stays within a
 * small step. Blue holes want flat ground beside water; failing that, the
 * first flat spot is taken once a short grace window has passed, else the
 * least rough spot found.
 */
final class FlatLandingSearch {
    /**
     * When a whole grid pass finds no flat spot, the grid is moved along the travel axis in
     * multiples of this distance and scanned again.
     */
    private static final int SHIFT = 8192;
    /**
     * Number of passes before giving up; only after that does result() fall back to the
     * roughest-but-best spot.
     */
    private static final int MAX_SHIFTS = 32;
    /** Give up after this many ticks. */
    private static final int GIVE_UP_TICKS = 200;
    /** Ticks spent hunting for water before settling for a dry flat spot. */
    private static final int WATER_TICKS = 100;
    /**
     * Per-tick time budget of 25 ms. It is only checked between candidates, so one slow check can
     * run past it.
     */
    private static final long BUDGET_NANOS = 25_000_000L;
    /**
     * With these ranges a pass holds 257 by 129 grid points, 33,153 candidates in all.
     */
    private static final int GRID_STEP = 32;
    /** Grid half-extent along the travel direction and across it. */
    private static final int AXIS_RANGE = 4096;
    private static final int ACROSS_RANGE = 2048;
    /** Screen footprint: 7x7 around the landing block. */
    private static final int BEHIND = 3;
    private static final int AHEAD = 3;
    private static final int HALF_WIDTH = 3;
    /** Max height difference allowed across the footprint. */
    private static final int MAX_STEP = 7;
    /**
     * The coarse screen samples every other column of the footprint: offsets -3, -1, 1 and 3 on
     * each axis, giving 16 heights.
     */
    private static final int SCREEN_STEP = 2;

    private final ServerLevel level;
    private final WormholeDestinations.Plan plan;
    private final boolean wantWater;
    private final boolean underwater;
    private final int sideX;
    private final int sideZ;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final int[][] candidates;
    private int next;
    private int ticks;
    private int shifts;
    private int alongOffset;
    @Nullable private BlockPos found;
    @Nullable private BlockPos bestFlat;
    @Nullable private BlockPos bestRough;
    private double bestRoughScore = Double.MAX_VALUE;
    private boolean done;

    private FlatLandingSearch(ServerLevel level, WormholeDestinations.Plan plan) {
        this.level = level;
        this.plan = plan;
        this.wantWater = plan.type() == WormholeType.BLUE;
        this.underwater = UltraWarpRules.isUnderwater(level);
        // The side vector is the travel direction turned a quarter turn; travel (1, 0) gives side
        // (0, 1).
        this.sideX = -plan.dirZ();
        this.sideZ = plan.dirX();
        this.generator = level.getChunkSource().getGenerator();
        this.randomState = level.getChunkSource().randomState();
        List<int[]> grid = new ArrayList<>();
        for (int along = -AXIS_RANGE; along <= AXIS_RANGE; along += GRID_STEP) {
            for (int across = -ACROSS_RANGE; across <= ACROSS_RANGE; across += GRID_STEP) {
                grid.add(new int[] {along, across});
            }
        }
        // Nearest offsets come first, so the first flat spot kept in a pass is also the nearest
        // one in that pass. The sort is stable, so equal distances keep grid order.
        grid.sort(Comparator.comparingInt(offset -> offset[0] * offset[0] + offset[1] * offset[1]));
        this.candidates = grid.toArray(int[][]::new);
    }

    @Nullable
    static FlatLandingSearch start(MinecraftServer server, WormholeDestinations.Plan plan) {
        ServerLevel level = server.getLevel(plan.dimension());
        // Dimensions with a ceiling and zone levels get no search, and callers see null.
        if (level == null || level.dimensionType().hasCeiling() || UltraZones.isZone(level)) {
            return null;
        }
        return new FlatLandingSearch(level, plan);
    }

    /** Best spot found so far, or the final answer once nothing is left. */
    @Nullable BlockPos result() {
        if (found != null) {
            return found;
        }
        // The rough fallback is only offered once every shift has been used up. Before that, null
        // means "keep stepping".
        return bestFlat != null ? bestFlat : shifts >= MAX_SHIFTS ? bestRough : null;
    }

    /** Advances the scan. Returns true once a landing spot is settled. */
    boolean step() {
        if (done) {
            return true;
        }
        ticks++;
        long until = System.nanoTime() + BUDGET_NANOS;
        while (next < candidates.length && System.nanoTime() < until) {
            check(next++);
            if (found != null) {
                break;
            }
            // Blue holes keep scanning for a flat spot beside water until WATER_TICKS. Other types
            // settle on the first flat spot at once.
            if (bestFlat != null && (!wantWater || ticks >= WATER_TICKS)) {
                found = bestFlat;
                break;
            }
        }
        // After GIVE_UP_TICKS the answer may still be null if nothing was even rough-qualified.
        if (found == null && ticks >= GIVE_UP_TICKS) {
            found = bestFlat != null ? bestFlat : bestRough;
            done = true;
            return true;
        }
        // A finished pass with a dry flat spot ends the search even before the water window
        // closes.
        if (found == null && bestFlat != null && next >= candidates.length) {
            found = bestFlat;
        }
        if (found == null && next >= candidates.length) {
            if (++shifts >= MAX_SHIFTS) {
                done = true;
                return true;
            }
            // Shifts alternate sides and grow: 1 gives +8192, 2 gives -8192, 3 gives +16384, 4
            // gives -16384.
            int step = (shifts + 1) / 2 * SHIFT;
            alongOffset = (shifts % 2 == 1) ? step : -step;
            next = 0;
        }
        if (found != null) {
            done = true;
        }
        return done;
    }

    private void check(int index) {
        // Only the along-axis is shifted; the across range stays fixed on every pass.
        int offset = candidates[index][0] + alongOffset;
        int across = candidates[index][1];
        int x = plan.x() + plan.dirX() * offset + sideX * across;
        int z = plan.z() + plan.dirZ() * offset + sideZ * across;
        if (!level.getWorldBorder().isWithinBounds(x, z) || !looksFlat(x, z)) {
            return;
        }
        // This height comes from the loaded world, while looksFlat used generator heights. The two
        // can differ where trees or buildings stand.
        int y0 = groundY(x, z);
        // Integer.MIN_VALUE is the sentinel for an unusable column throughout this class.
        if (y0 == Integer.MIN_VALUE) {
            return;
        }
        int maxStep = 0;
        double score = 0;
        for (int a = -BEHIND; a <= AHEAD; a++) {
            for (int b = -HALF_WIDTH; b <= HALF_WIDTH; b++) {
                int y = groundY(x + plan.dirX() * a + sideX * b, z + plan.dirZ() * a + sideZ * b);
                if (y == Integer.MIN_VALUE) {
                    return;
                }
                int d = Math.abs(y - y0);
                maxStep = Math.max(maxStep, d);
                // The score is the sum of squared differences over all 49 columns. For example,
                // one column 8 higher gives maxStep 8, which fails, and a score of 64.
                score += d * d;
            }
        }
        BlockPos feet = new BlockPos(x, y0, z);
        if (maxStep <= MAX_STEP) {
            if (wantWater && WormholeDestinations.nearWater(level, feet)) {
                found = feet;
            } else if (bestFlat == null) {
                bestFlat = feet;
            }
        } else if (score < bestRoughScore) {
            bestRoughScore = score;
            bestRough = feet;
        }
    }

    /** Coarse heightmap-only flatness screen: ruggedness, water, and obvious steps. */
    private boolean looksFlat(int x, int z) {
        int y0 = generatedHeight(x, z);
        if (y0 == Integer.MIN_VALUE) {
            return false;
        }
        for (int a = -BEHIND; a <= AHEAD; a += SCREEN_STEP) {
            for (int b = -HALF_WIDTH; b <= HALF_WIDTH; b += SCREEN_STEP) {
                int y = generatedHeight(x + plan.dirX() * a + sideX * b, z + plan.dirZ() * a + sideZ * b);
                if (y == Integer.MIN_VALUE || Math.abs(y - y0) > MAX_STEP) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Generator ground height; rejects void columns and, unless underwater, submerged ones. */
    private int generatedHeight(int x, int z) {
        int ground = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, randomState);
        // Columns at or just above the build floor are treated as void.
        if (ground <= level.getMinBuildHeight() + 1) {
            return Integer.MIN_VALUE;
        }
        int surface = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, randomState);
        // If the surface map is higher than the ocean-floor map, fluid lies over the ground. That
        // column counts as submerged.
        if (!underwater && surface > ground) {
            return Integer.MIN_VALUE;
        }
        return ground;
    }

    /**
     * Standable feet-y for a column (the block above the ground), skipping
     * vegetation and unbuilt growth above the generated terrain. Fluids reject
     * the column unless the level is underwater; hazardous ground rejects too.
     */
    private int groundY(int x, int z) {
        int y = level.getHeight(underwater ? Heightmap.Types.OCEAN_FLOOR : Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        int bottom = level.getMinBuildHeight() + 1;
        int terrainTop = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, randomState);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Unbuilt, non-fluid blocks at or above the generated terrain top are
        // growth such as trees, not real ground.
        while (y > bottom) {
            BlockState below = level.getBlockState(pos.set(x, y - 1, z));
            // Water and lava are never counted as growth, so fluid over generated terrain still
            // rejects the column.
            boolean grown = y - 1 >= terrainTop && !below.is(Blocks.WATER) && !below.is(Blocks.LAVA)
                    && !LandingClearing.isBuilt(level, pos, below);
            if (!below.getFluidState().isEmpty() && !underwater && !grown) {
                return Integer.MIN_VALUE;
            }
            if (!below.isAir() && !grown && !LandingClearing.isVegetation(below)
                    && !below.getCollisionShape(level, pos).isEmpty()) {
                // The returned y is the air block above the solid one, which is where the feet go.
                return WormholeDestinations.isHazard(below) ? Integer.MIN_VALUE : y;
            }
            y--;
        }
        return Integer.MIN_VALUE;
    }
}
