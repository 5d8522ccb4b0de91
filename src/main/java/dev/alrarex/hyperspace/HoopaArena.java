package dev.alrarex.hyperspace;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Hoopa's arena: a grassy island with a flat field in the middle, rolling hills around it and
 * a rock face along the plateau behind Hoopa's plate, dressed with oaks, fallen rocks, grass
 * and flowers.
 *
 * <p>Built once by {@link #build}:
 * <ol>
 *   <li>{@link #ground} — the terrain columns from {@link #height}, grass over dirt over stone;</li>
 *   <li>{@link #rockFaces} — stone and andesite where neighbouring columns drop away;</li>
 *   <li>{@link #oakAt 16 oaks} — out past 33 blocks from the centre;</li>
 *   <li>{@link #fallenRocks} — boulders at the foot of the rock face;</li>
 *   <li>{@link #cover} — short and tall grass;</li>
 *   <li>{@link #flowers} — seven flower patches;</li>
 *   <li>{@link #wayHome} — the zone's return and arrival points.</li>
 * </ol>
 */
public final class HoopaArena {
    /** Base ground level the hills rise from. */
    private static final int GROUND = 64;
    /** Radius of the flat field around the centre. */
    private static final int FLOOR_REACH = 24;
    /** Distance along +z of the rock face and Hoopa's plate. */
    private static final int HOME = 30;
    /** Half-width of the square of columns the arena may fill. */
    private static final int REACH = 48;
    /** How deep the island's underside bulges below the ground. */
    private static final int DEEP = 20;
    /** Height of the lip above the floor on the plateau side of the face. */
    private static final int SCARP = 5;
    /** Sideways distance over which the rock face melts back into the hills. */
    private static final int MELT = 13;
    /** Oaks planted in the arena. */
    private static final int OAKS = 16;
    /** Boulders at the foot of the rock face. */
    private static final int FALLEN_ROCKS = 6;
    /** Flower patches. */
    private static final int FLOWER_PATCHES = 7;
    /** Base seed; the island slot is added to it. */
    private static final long SEED = 63352L;
    /** Base radius of the island. */
    private static final double RADIUS = 43;
    private static final double GAP = 0.3;
    /** Gaussian spread of the flowers in a patch. */
    private static final double PATCH_SPREAD = 2.5;
    /** Block-update flags: send to clients, skip shape updates and drops. */
    private static final int QUIET = 50;

    private static final BlockState GRASS = Blocks.GRASS_BLOCK.defaultBlockState();
    private static final BlockState DIRT = Blocks.DIRT.defaultBlockState();
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    /** Fallen rocks and rock faces mix andesite into the stone. */
    private static final BlockState ANDESITE = Blocks.ANDESITE.defaultBlockState();
    private static final BlockState MOSS = Blocks.MOSS_BLOCK.defaultBlockState();
    private static final BlockState LOG = Blocks.OAK_LOG.defaultBlockState();
    /** Persistent, so the crowns never decay. */
    private static final BlockState LEAVES = Blocks.OAK_LEAVES.defaultBlockState()
            .setValue(LeavesBlock.PERSISTENT, true);

    /** The flowers the patches rotate through, starting at a random one. */
    private static final List<BlockState> FLOWERS = List.of(
            Blocks.DANDELION.defaultBlockState(),
            Blocks.POPPY.defaultBlockState(),
            Blocks.OXEYE_DAISY.defaultBlockState(),
            Blocks.CORNFLOWER.defaultBlockState(),
            Blocks.AZURE_BLUET.defaultBlockState());

    private final ServerLevel level;
    private final BlockPos centre;
    private final RandomSource random;

    /** Random phases for the waves, the edge lobes and the rock face. */
    private final double[] seeds = new double[7];
    /** The surface y under every arena column, cached by {@link #ground}. */
    private final int[][] tops = new int[2 * REACH + 1][2 * REACH + 1];
    /** The height of the flat field, taken from the hill just in front of Hoopa's plate. */
    private final int floor;

    /**
     * Seeds are drawn first, so the order of random draws here and in build fixes the whole layout
     * for a slot.
     */
    private HoopaArena(ServerLevel level, BlockPos centre, RandomSource random) {
        this.level = level;
        this.centre = centre;
        this.random = random;
        for (int i = 0; i < seeds.length; i++) seeds[i] = random.nextDouble() * Mth.TWO_PI;
        // Needs seeds already set, since hill reads the wave. With a flat wave, hill(0, 28) = 64 +
        // 2 × 0.55 = 65.1, so floor is 65; the wave's range keeps it between 64 and 67.
        floor = (int) Math.round(hill(0, HOME - 2));
    }

    /**
     * Build the arena around {@code centre} for the given island slot and set the zone's
     * return and arrival points.
     */
    public static void build(ServerLevel level, BlockPos centre, int slot, Zones.Zone zone) {
        // A fixed seed per slot rebuilds the same arena every time.
        HoopaArena arena = new HoopaArena(level, centre, RandomSource.create(SEED + slot));
        // Must run first: every later step reads the surface heights it caches.
        arena.ground();
        arena.rockFaces();
        // Oaks at random bearings, 33 to 41 blocks out from the centre.
        for (int i = 0; i < OAKS; i++) {
            arena.oakAt(arena.angle(), 33 + arena.random.nextDouble() * 8);
        }
        // Boulders come before cover, so grass lands only on grass blocks left bare by trees and
        // rocks; flowers come after and may replace short grass.
        arena.fallenRocks();
        arena.cover(0.6, 0.08);
        arena.flowers();
        // Reads floor and the cached height of the centre column.
        arena.wayHome(zone);
        Hyperspace.LOGGER.debug("[hoopa] built the arena on island slot {}", slot);
    }

    // Shape ------------------------------------------------------------------------------

    /** How far column (x, z) is out from the centre. */
    private double distance(int x, int z) {
        return Math.sqrt(x * x + z * z);
    }

    /** The island's radius on this bearing, roughed by sine lobes. */
    private double edge(int x, int z) {
        double angle = Math.atan2(z, x);
        // The lobes move the rim by at most 3.5 blocks, so it stays between 39.5 and 46.5, inside
        // the ±48 square.
        return RADIUS + 2.2 * Math.sin(3 * angle + seeds[4]) + 1.3 * Math.sin(5 * angle + seeds[5]);
    }

    /** Whether column (x, z) belongs to the arena: within ±{@link #REACH} and the edge. */
    private boolean inside(int x, int z) {
        return Math.abs(x) <= REACH && Math.abs(z) <= REACH
                && distance(x, z) <= edge(x, z);
    }

    /** A rolling wave: four sine families at different scales and headings, summed and scaled. */
    private double wave(int x, int z) {
        // The four sines sum to −4..4, so the wave spans −1.6..1.6.
        return (Math.sin(x * 0.19 + seeds[0]) + Math.sin(z * 0.23 + seeds[1])
                + Math.sin((x + z) * 0.13 + seeds[2]) + Math.sin((x - z) * 0.31 + seeds[3])) / 2.5;
    }

    // Buffers & getters (surface-local → world) ------------------------------------------

    /** A random bearing. */
    private double angle() { return random.nextDouble() * Mth.TWO_PI; }

    /** Whether this column lies in the cone out along +z in front of the centre, kept free of
     *  trees. */
    private boolean shot(int x, int z) {
        // At z = 30, the plate's row, the cone spans |x| under 24.
        return z > 8 && Math.abs(x) < z * 0.8;
    }

    /** Walk every arena column. */
    private interface Column { void at(int x, int z); }

    private void each(Column column) {
        for (int x = -REACH; x <= REACH; x++) {
            // Scans 97 × 97 columns and visits only those inside the island.
            for (int z = -REACH; z <= REACH; z++) if (inside(x, z)) column.at(x, z);
        }
    }

    /** Place a block at centre-relative (x, z) and absolute y. */
    private void set(int x, int y, int z, BlockState state) {
        // Only x and z are centre-relative; y is turned into an offset here.
        level.setBlock(centre.offset(x, y - centre.getY(), z), state, QUIET);
    }

    /** The block at centre-relative (x, z) and absolute y. */
    private BlockState get(int x, int y, int z) {
        return level.getBlockState(centre.offset(x, y - centre.getY(), z));
    }

    /** The cached surface y under column (x, z). */
    private int top(int x, int z) {
        // Valid for −48..48; columns outside the island were never written and read 0, so callers
        // test inside first.
        return tops[x + REACH][z + REACH];
    }

    // The terrain's shape ----------------------------------------------------------------

    /** The rolling hills: level with the ground inside the flat field, rising linearly with
     *  the distance beyond it, scaled by the wave. */
    private double hill(int x, int z) {
        // Flat out to 26 blocks. At 40 blocks with a flat wave, 64 + 14 × 0.55 = 71.7; the wave
        // factor runs from −0.28 to 2.28, so some hills dip below GROUND.
        return GROUND + Math.max(0, distance(x, z) - FLOOR_REACH - 2) * 0.55 * (1 + 0.8 * wave(x, z));
    }

    /**
     * The terrain's height at (x, z): Hoopa's plate at the floor, the hills elsewhere, and near
     * the centre line a rock face at {@link #face} with the floor in front of it and a lip on
     * the plateau behind it, melting back into the hills over {@link #MELT} blocks sideways.
     */
    private double height(int x, int z) {
        // Hoopa's plate: flat, at floor level.
        if (Math.abs(x) <= 2 && z >= HOME - 3 && z < HOME) return floor;
        double hill = hill(x, z);
        // A smoothstep: stands is 1 within two columns of the centre line and 0 from fifteen out;
        // with side 6.5, melt 0.5 gives stands 0.5.
        double melt = Math.min(1, side(x) / (double) MELT), stands = 1 - melt * melt * (3 - 2 * melt);
        double out = face(x) - z; // blocks in front of the face (negative behind it)
        if (out > 0) {
            // In front of the face: down to the floor, easing back to the hills further out.
            return Mth.lerp(stands * (1 - Mth.clamp((out - 2) / 5.0, 0, 1)), hill, floor);
        }
        // Behind the face: a lip above the floor, never below the hills.
        double lip = floor + SCARP + (side(x) == 0 ? 0 : wave(x * 3, z * 3)) - out * 0.3;
        // Far to the side stands is 0 and only the hills remain.
        return Mth.lerp(stands, hill, Math.max(hill, lip));
    }

    /** How far the column is out beside the centre line, beyond the plate's half-width. */
    private int side(int x) {
        return Math.max(0, Math.abs(x) - 2);
    }

    /** The rock face's z at this x, meandering away from the centre line. */
    private double face(int x) {
        // Straight at z = 30 across the plate's five columns; the meander reaches its full ±2.2
        // three columns beyond, so the face stays within 27.8..32.2.
        return HOME + Math.min(side(x) / 3.0, 1) * 2.2 * Math.sin(1 * x * 0.5 + seeds[6]);
    }

    // Terrain ----------------------------------------------------------------------------

    /** Fill every column from the island's underside up to its surface: grass on top, three
     *  blocks of dirt, stone below. The underside bulges deepest at the centre. */
    private void ground() {
        each((x, z) -> {
            int top = (int) Math.round(height(x, z));
            tops[x + REACH][z + REACH] = top;
            double d = distance(x, z) / edge(x, z); // 0 at the centre → 1 at the rim
            // d is at most 1 inside the island; with the top at or above GROUND the underside
            // reaches 64 − 4 − 20 = 40 at the centre and 60 at the rim.
            int bottom = Math.min(top, GROUND) - 4 - (int) Math.round(DEEP * Math.sqrt(Math.max(0, 1 - d * d)));
            for (int y = bottom; y <= top; y++) {
                set(x, y, z, y == top ? GRASS : y >= top - 3 ? DIRT : STONE);
            }
        });
    }

    /** Expose stone where a column stands above its lowest neighbour, with andesite veins. */
    private void rockFaces() {
        each((x, z) -> {
            int low = top(x, z);
            for (Direction side : Direction.Plane.HORIZONTAL) {
                int nx = x + side.getStepX(), nz = z + side.getStepZ();
                // Neighbours outside the island are ignored, so the drop at the rim exposes no
                // stone.
                if (inside(nx, nz)) low = Math.min(low, top(nx, nz));
            }
            // Stone shows only where the drop is at least three: top 70 over low 66 turns 67 and
            // 68 to rock.
            for (int y = low + 1; y <= top(x, z) - 2; y++) { // the top two blocks stay dirt and grass
                set(x, y, z, Math.sin(y * 1.3 + x * 0.4 + z * 0.3 + seeds[6]) > 0.3 ? ANDESITE : STONE);
            }
        });
    }

    // Trees ------------------------------------------------------------------------------

    /** An oak on the grass at {@code out} blocks from the centre along {@code angle}, unless
     *  that spot is outside, in the cone or too close. */
    private void oakAt(double angle, double out) {
        int x = (int) Math.round(Math.cos(angle) * out);
        int z = (int) Math.round(Math.sin(angle) * out);
        // 27 blocks is the field plus three.
        if (!inside(x, z) || shot(x, z) || distance(x, z) <= FLOOR_REACH + 3) return;
        int base = top(x, z);
        // 5 to 7 logs; drawn before the grass check, so a skipped oak still consumes a draw.
        int height = 5 + random.nextInt(3);
        if (!get(x, base, z).is(Blocks.GRASS_BLOCK)) return;
        for (int y = 1; y <= height; y++) set(x, base + y, z, LOG);
        int crown = base + height; // the crown centres on the trunk's top
        // A squat ellipsoid of leaves, ragged at its rim, leaving the trunk clear.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) for (int dy = -2; dy <= 2; dy++) {
                // Vertical steps weigh 1.6, flattening the crown; r up to 7 always gets leaves, 7
                // to 9.5 only 60% of the time.
                double r = dx * dx + dz * dz + dy * dy * 1.6;
                if (r > 9.5 || r > 7 && random.nextFloat() < 0.4 || dx == 0 && dz == 0 && dy <= 0) continue;
                // Leaves go only into air, so trunks and earlier crowns survive overlaps.
                if (!get(x + dx, crown + dy, z + dz).isAir()) continue;
                set(x + dx, crown + dy, z + dz, LEAVES);
            }
        }
    }

    // Fallen rocks -----------------------------------------------------------------------

    /** Boulders of stone and andesite, mossy on top, just in front of the rock face,
     *  alternating sides of the centre line. */
    private void fallenRocks() {
        for (int i = 0; i < FALLEN_ROCKS; i++) {
            int radius = 1 + random.nextInt(2);                // 1-2 block boulders
            int out = radius + 3 + random.nextInt(8);          // off to the side of Hoopa's plate
            int x = i % 2 == 0 ? out : -out;                   // alternate sides
            int z = (int) Math.round(face(x)) - 1 - random.nextInt(3); // just in front of the face
            if (!inside(x, z)) continue;
            // dy starts at −1, sinking each boulder one block into the ground.
            int base = top(x, z);
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -1; dy <= radius; dy++) {
                    // An ellipsoid 1.3 times taller than wide.
                    double r = (double) (dx * dx + dz * dz) / (radius * radius)
                            + (double) (dy * dy) / (radius * 1.3 * radius * 1.3);
                    if (r > 1 - random.nextDouble() * 0.12) continue; // ragged edges
                    // The top two layers are mossy about half the time.
                    boolean upper = dy >= radius - 1 && random.nextFloat() < 0.5;
                    set(x + dx, base + dy, z + dz,
                            upper ? MOSS : random.nextBoolean() ? ANDESITE : STONE);
                }
            }
        }
    }

    // Ground cover -----------------------------------------------------------------------

    /** Short grass on bare grass blocks, and tall grass outside the flat field; the flat field
     *  gets less short grass. */
    private void cover(double grass, double tall) {
        each((x, z) -> {
            int y = top(x, z);
            if (!get(x, y, z).is(Blocks.GRASS_BLOCK) || !get(x, y + 1, z).isAir()) return;
            // Outside the flat field.
            boolean open = distance(x, z) >= FLOOR_REACH;
            float roll = random.nextFloat();
            // In the open, tall grass below 0.08 and short grass up to 0.68; on the field only
            // short grass, below 0.08 + 0.36 = 0.44. A tall roll without room above falls through
            // to short grass.
            if (open && roll < tall && get(x, y + 2, z).isAir()) {
                set(x, y + 1, z, Blocks.TALL_GRASS.defaultBlockState().setValue(DoublePlantBlock.HALF, DoubleBlockHalf.LOWER));
                set(x, y + 2, z, Blocks.TALL_GRASS.defaultBlockState().setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER));
            } else if (roll < tall + grass * (open ? 1 : 0.6)) {
                set(x, y + 1, z, Blocks.SHORT_GRASS.defaultBlockState());
            }
        });
    }

    // Flowers ----------------------------------------------------------------------------

    /** Flower patches 20 to 36 blocks out, one kind per patch, each patch taking the next kind
     *  in the rotation. */
    private void flowers() {
        // Five kinds over seven patches, so two kinds appear twice.
        int start = random.nextInt(FLOWERS.size());
        for (int p = 0; p < FLOWER_PATCHES; p++) {
            double a = angle(), out = 20 + random.nextDouble() * 16;
            BlockState flower = FLOWERS.get((start + p) % FLOWERS.size());
            // 5 to 10 flowers per patch, scattered with a Gaussian spread of 2.5 around the patch
            // centre.
            for (int n = 5 + random.nextInt(6); n > 0; n--) {
                int x = (int) Math.round(Math.cos(a) * out + random.nextGaussian() * PATCH_SPREAD);
                int z = (int) Math.round(Math.sin(a) * out + random.nextGaussian() * PATCH_SPREAD);
                if (!inside(x, z)) continue;
                int y = top(x, z);
                BlockState over = get(x, y + 1, z);
                // Flowers may replace short grass but not tall grass.
                if (!get(x, y, z).is(Blocks.GRASS_BLOCK) || !(over.isAir() || over.is(Blocks.SHORT_GRASS))) continue;
                set(x, y + 1, z, flower);
            }
        }
    }

    // The way home -----------------------------------------------------------------------

    /**
     * The zone's return point just on the field side of Hoopa's plate, facing -z, with the
     * arrival point a little in front of it.
     */
    private void wayHome(Zones.Zone zone) {
        zone.rx = centre.getX() + 0.5;
        // floor + 1 stands on top of the plate, which sits at floor.
        zone.ry = floor + 1;
        // HOME − 1 + 0.7 puts the return point 29.7 blocks along +z, 0.3 short of the face line.
        zone.rz = centre.getZ() + HOME - 1 + 0.5 + 0.2;
        zone.nx = 0;
        zone.nz = -1;
        zone.ax = zone.rx;
        zone.ay = zone.ry;
        // The arrival point sits 0.35 closer to the field, at 29.35.
        zone.az = zone.rz - 0.35;
        // Yaw 180 faces −z, matching the (0, −1) facing.
        zone.yaw = 180f;
        // The first free block above the centre column.
        zone.cy = top(0, 0) + 1;
    }
}
