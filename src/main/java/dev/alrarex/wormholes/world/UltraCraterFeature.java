package dev.alrarex.wormholes.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/**
 * Ultra Crater: templates from the "crater_formations/" library stamped over
 * the terrain — plateau pieces, crater pieces and small towers and vent
 * mounds on their own cell grid — plus scattered steam vents. Every piece is
 * decided per cell and cached, so pieces reaching across chunk borders are
 * painted identically from each chunk they touch.
 */
public class UltraCraterFeature extends CellFeature {
    private static final String FOLDER = "crater_formations";

    // Small shapes scattered on their own 56-block grid.
    private static final int CELL = 56;
    /**
     * Compared against nextInt(100), so 10 leaves about one cell in ten bare.
     */
    private static final int EMPTY_CHANCE = 10; // % of cells left bare
    private static final int ATTEMPTS = 6;
    /**
     * Percent chance per cell, rolled after the shape roll and independently of it.
     */
    private static final int VENT_CHANCE = 35;
    /**
     * Max depth a shape's top may sit below the natural surface for the
     * column above it to be cleared to air.
     */
    private static final int CARVE = 6;

    /** How far below a piece's bottom block the column is filled down through air or replaceable blocks. */
    private static final int FOOT = 12;

    /**
     * Flag 2 sends each change to clients without neighbour updates.
     */
    private static final int FLAGS = 2;

    /** Template cell values resolved by {@link #block(byte, BlockPos, boolean)}; 0 is air (nothing set). */
    private static final byte EARTH = 1, RIDGE = 2, YELLOW = 3, GROOVE = 4, GREEN = 5, PATH = 6,
            DIRT_CELL = 7, SPIRE = 8, ROOT = 9, GLOW = 10, VENT = 11;

    private static final List<BlockTemplate> PLATEAUS = CraterLayout.PLATEAUS;
    /**
     * WEIGHTS needs one entry per name here, in the same order, since pick returns an index into
     * this list.
     */
    private static final List<BlockTemplate> SHAPES = load("tower_tall", "tower", "tower_small",
            "tower_small_b", "vent_mound", "vent_mound_small");
    /** Selection weights, in the index order of SHAPES. */
    private static final int[] WEIGHTS = {8, 10, 7, 7, 4, 2};
    /**
     * The extra block pads the neighbour search past the largest template; an empty list gives a
     * reach of 1.
     */
    private static final int BIG_REACH = PLATEAUS.stream().mapToInt(BlockTemplate::reach).max().orElse(0) + 1;
    private static final int REACH = SHAPES.stream().mapToInt(BlockTemplate::reach).max().orElse(0) + 1;

    // Per-piece materials, each built once so pieces share state instances.
    private static final BlockState PLAIN = Blocks.COARSE_DIRT.defaultBlockState();
    private static final BlockState MOUND = Blocks.BROWN_TERRACOTTA.defaultBlockState();
    private static final BlockState MOUND_DARK = Blocks.MUD_BRICKS.defaultBlockState();
    /** Terrace faces: yellow terracotta with plain terracotta grooves. */
    private static final BlockState SIDE = Blocks.YELLOW_TERRACOTTA.defaultBlockState();
    private static final BlockState SIDE_GROOVE = Blocks.TERRACOTTA.defaultBlockState();
    private static final BlockState MOSS = Blocks.MOSS_BLOCK.defaultBlockState();
    private static final BlockState DIRT = Blocks.DIRT.defaultBlockState();
    /** Spires: a mix of red nether bricks, nether bricks and red terracotta. */
    private static final BlockState[] LATTICE = {
            Blocks.RED_NETHER_BRICKS.defaultBlockState(),
            Blocks.NETHER_BRICKS.defaultBlockState(),
            Blocks.RED_TERRACOTTA.defaultBlockState()};
    /** Roots: blackstone with polished patches. */
    private static final BlockState ROOT_BLOCK = Blocks.BLACKSTONE.defaultBlockState();
    private static final BlockState ROOT_SMOOTH = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
    private static final BlockState LIGHT = Blocks.SHROOMLIGHT.defaultBlockState();

    /**
     * Static, so shared by every chunk and world; keys mix in the seed.
     */
    private static final Map<Long, Placement> BIG = cache(64);
    private static final Map<Long, Placement> PIECES = cache(512);
    private static final Map<Long, Cell> SMALL = cache(512);

    /** Ground mix that replaces coarse dirt and podzol tops: dirt and coarse dirt, picked per column. */
    private static final BlockState[] EARTH_MIX = {DIRT, PLAIN};

    /** A placed shape: the template anchored at a world position. */
    private record Placement(BlockTemplate template, int x, int y, int z, int turns,
                             boolean mirror, boolean plainEarth) {
        /** Template column index for a world column, negative outside the template. */
        int column(int wx, int wz) {
            return template.column(wx, wz, x, z, turns, mirror);
        }

        /** Cell value at voxel height {@code ty} above the base and template column {@code column}. */
        byte at(int column, int ty) {
            // Columns are packed as ix * sz + iz; with sz = 8, column 19 is (2, 3).
            return template.at(column / template.sz(), ty, column % template.sz());
        }

        /** True when a world column sits under this shape's mask. */
        boolean over(int wx, int wz) {
            int c = column(wx, wz);
            return c >= 0 && template.filled(c);
        }

        /** True when this shape may reach into the 16x16 chunk column at (x0, z0). */
        boolean touches(int x0, int z0) {
            // Inclusive box test padded by one block. With x = 100 and reach 10, chunk x0 = 96 is
            // touched (96..111 meets 89..111) but x0 = 112 is not.
            int r = template.reach() + 1;
            return x0 + 15 >= x - r && x0 <= x + r && z0 + 15 >= z - r && z0 <= z + r;
        }
    }

    /** A small shape plus an optional steam vent, both in one (cx, cz) cell. */
    private record Cell(@Nullable Placement shape, @Nullable BlockPos vent) {
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator chunkGenerator, RandomSource random, BlockPos origin) {
        Ground ground = Ground.of(level, chunkGenerator);
        CraterLayout layout = CraterLayout.of(ground.seed());
        // The arithmetic shift floors, so x = -5 rounds to -16, the chunk's west edge.
        int x0 = (origin.getX() >> 4) << 4, z0 = (origin.getZ() >> 4) << 4;

        // The pieces anchored in this chunk, plus any reaching in from
        // neighbouring cells: plateau pieces, crater pieces and small shapes.
        List<Placement> here = new ArrayList<>();
        List<BlockPos> vents = new ArrayList<>();
        // Plateau cells are 576 blocks wide. The scan covers every cell whose piece could reach
        // BIG_REACH blocks into this chunk; for example, x0 = 0 with a reach of 40 checks cells -1
        // and 0.
        int big = CraterLayout.BIG_CELL;
        for (int cx = Math.floorDiv(x0 - BIG_REACH, big); cx <= Math.floorDiv(x0 + 15 + BIG_REACH, big); cx++)
            for (int cz = Math.floorDiv(z0 - BIG_REACH, big); cz <= Math.floorDiv(z0 + 15 + BIG_REACH, big); cz++) {
                Placement p = big(ground, layout, cx, cz);
                if (p != null && p.touches(x0, z0)) here.add(p);
            }
        // Crater pieces sit on a 62-block cell grid, searched out to CRATER_REACH.
        int step = CraterLayout.CRATER_CELL;
        int reach = CraterLayout.CRATER_REACH;
        for (int cx = Math.floorDiv(x0 - reach, step); cx <= Math.floorDiv(x0 + 15 + reach, step); cx++)
            for (int cz = Math.floorDiv(z0 - reach, step); cz <= Math.floorDiv(z0 + 15 + reach, step); cz++) {
                Placement p = piece(ground, layout, cx, cz);
                if (p != null && p.touches(x0, z0)) here.add(p);
            }
        for (int cx = Math.floorDiv(x0 - REACH, CELL); cx <= Math.floorDiv(x0 + 15 + REACH, CELL); cx++)
            for (int cz = Math.floorDiv(z0 - REACH, CELL); cz <= Math.floorDiv(z0 + 15 + REACH, CELL); cz++) {
                Cell small = small(ground, layout, cx, cz);
                if (small.shape() != null && small.shape().touches(x0, z0)) here.add(small.shape());
                // A vent is one block, so only the chunk containing it takes it and it is placed
                // exactly once.
                if (small.vent() != null && (small.vent().getX() >> 4) == (x0 >> 4)
                        && (small.vent().getZ() >> 4) == (z0 >> 4))
                    vents.add(small.vent());
            }

        buildSlice(level, here, vents, x0, z0);
        return true;
    }

    /**
     * Paints one chunk column by column. Columns under no shape get the plain
     * treatment (vents, earth mix). Otherwise the air above a slightly buried
     * shape top is cleared, every shape writes its non-empty cells, the bottom
     * block of each shape is extended down through air or replaceable blocks,
     * and the topmost ground gets the earth mix.
     */
    private static void buildSlice(LevelAccessor level, List<Placement> here,
                                   List<BlockPos> vents, int x0, int z0) {
        var pos = new BlockPos.MutableBlockPos();
        // Parallel to here: each shape's template column for the current world column, negative
        // when outside it.
        int[] columns = new int[here.size()];

        // The writable band, one block inside the build limits.
        int minY = level.getMinBuildHeight() + 1;
        int maxY = level.getMaxBuildHeight() - 1;

        for (int wx = x0; wx < x0 + 16; wx++) {
            for (int wz = z0; wz < z0 + 16; wz++) {
                // The heightmap gives the first free height, so one less is the topmost block.
                int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, wx, wz) - 1;
                // Resolve each shape's column here once and find the highest
                // top of an unbroken cell run from each shape's bottom.
                boolean any = false;
                int top = Integer.MIN_VALUE;
                for (int i = 0; i < here.size(); i++) {
                    Placement p = here.get(i);
                    int c = p.column(wx, wz);
                    columns[i] = c;
                    if (c >= 0) {
                        int ty = 0;
                        while (ty < p.template().sy() && p.at(c, ty) != 0) ty++;
                        // World height of the run's last cell: y = 64, oy = 2 and a run of 5 give
                        // 66.
                        if (ty > 0) top = Math.max(top, p.y() + ty - 1 - p.template().oy());
                        // A masked column whose bottom cell is empty still takes the shape path,
                        // so it gets no vent and no plain treatment.
                        any |= ty > 0 || p.over(wx, wz);
                    }
                }
                if (!any) {
                    plain(level, pos.set(wx, surface, wz), vents);
                    continue;
                }
                // Clear the ground above a shape top buried at most CARVE blocks deep.
                int placedTop = surface;
                // Only a top below the surface and at most CARVE deep is uncovered. Surface 70
                // with top 65 clears 66..70; top 63 clears nothing. Shapes rising above the
                // surface need no clearing.
                if (top != Integer.MIN_VALUE && top < surface && surface - top <= CARVE) {
                    for (int y = top + 1; y <= surface; y++)
                        level.setBlock(pos.set(wx, y, wz), Blocks.AIR.defaultBlockState(), FLAGS);
                }
                for (int i = 0; i < here.size(); i++) {
                    int c = columns[i];
                    if (c < 0) continue;
                    Placement p = here.get(i);
                    for (int ty = 0; ty < p.template().sy(); ty++) {
                        byte cell = p.at(c, ty);
                        // Empty cells keep the existing block, so template air never carves.
                        if (cell == 0) continue;
                        int y = p.y() + ty - p.template().oy();
                        if (y < minY || y > maxY) continue;
                        // Bedrock is never overwritten.
                        if (level.getBlockState(pos.set(wx, y, wz)).is(Blocks.BEDROCK)) continue;
                        // block hashes pos, which the bedrock check already set to (wx, y, wz).
                        BlockState state = block(cell, pos, p.plainEarth());
                        level.setBlock(pos, state, FLAGS);
                        // Tracks the highest block written, so mixTop starts from the real top of
                        // this column.
                        if (y > placedTop) placedTop = y;
                        // Only the bottom cell grows a foot. If that cell was skipped for bedrock
                        // or the height band, no foot is built.
                        if (ty == 0) {
                            // Extend the bottom block down so the piece does not float.
                            for (int d = 1; d <= FOOT; d++) {
                                if (y - d < minY) break;
                                var under = level.getBlockState(pos.set(wx, y - d, wz));
                                // The foot copies the bottom block and stops at the first solid
                                // block, at most FOOT blocks down.
                                if (under.isAir() || under.canBeReplaced())
                                    level.setBlock(pos, state, FLAGS);
                                else break;
                            }
                        }
                    }
                }
                // Starts at placedTop, which stays at the surface when nothing was written above
                // it.
                mixTop(level, pos.set(wx, placedTop, wz), placedTop);
            }
        }
    }

    /**
     * Finds the first non-air block within 6 blocks below {@code top} and, if
     * it is coarse dirt or podzol, replaces it with the earth mix.
     */
    private static void mixTop(LevelAccessor level, BlockPos.MutableBlockPos pos, int top) {
        // Scans seven heights, from top down to top - 6 inclusive.
        for (int y = top; y >= top - 6; y--) {
            BlockState state = level.getBlockState(pos.setY(y));
            if (state.isAir()) continue;
            if (state.is(Blocks.COARSE_DIRT) || state.is(Blocks.PODZOL))
                level.setBlock(pos, earth(pos), FLAGS);
            // Any non-air block ends the scan whether or not it was replaced, so only the topmost
            // ground is mixed.
            return;
        }
    }

    /** The earth mix block for a world column, deterministic per column. */
    private static BlockState earth(BlockPos pos) {
        // Depends only on x and z, so every height in a column gets the same pick.
        long h = mix(hash(pos.getX(), pos.getZ()) ^ 0xd1a7L);
        // floorMod keeps the index at 0 or 1 even for a negative hash.
        return EARTH_MIX[(int) Math.floorMod(h, (long) EARTH_MIX.length)];
    }

    /**
     * A column under no shape: a planned vent on solid, dry ground becomes a
     * steam vent; otherwise a coarse dirt or podzol top gets the earth mix.
     */
    private static void plain(LevelAccessor level, BlockPos.MutableBlockPos pos, List<BlockPos> vents) {
        BlockState current = level.getBlockState(pos);
        for (BlockPos vent : vents) {
            // Only a vent's x and z are compared. Its stored y of 0 is ignored, and the vent
            // replaces the surface block. Air and fluid-holding blocks get no vent.
            if (vent.getX() == pos.getX() && vent.getZ() == pos.getZ() && !current.isAir()
                    && current.getFluidState().isEmpty()) {
                level.setBlock(pos, SteamVent.BLOCK.get().defaultBlockState(), FLAGS);
                return;
            }
        }
        if (current.is(Blocks.PODZOL) || current.is(Blocks.COARSE_DIRT))
            level.setBlock(pos, earth(pos), FLAGS);
    }

    /** The block for one template cell at {@code pos}; earth cells use the earth mix when {@code plainEarth}. */
    private static BlockState block(byte cell, BlockPos pos, boolean plainEarth) {
        // Hashes the full position, so spire and root blocks vary block by block.
        long h = mix(pos.asLong());
        return switch (cell) {
            case EARTH -> plainEarth ? earth(pos) : MOUND;
            case RIDGE -> MOUND_DARK;
            case YELLOW -> SIDE;
            case GROOVE -> SIDE_GROOVE;
            case GREEN, PATH -> MOSS;
            case DIRT_CELL -> DIRT;
            // floorMod of y keeps negative heights in 0..3. With h ≡ 1 (mod 3) at y = 66, 2 is
            // added, giving index 0: red nether bricks.
            case SPIRE -> LATTICE[(int) Math.floorMod(h + Math.floorMod(pos.getY(), 4), (long) LATTICE.length)];
            // The two low bits pick polished blackstone in about one block in four.
            case ROOT -> (h & 3) == 0 ? ROOT_SMOOTH : ROOT_BLOCK;
            case GLOW -> LIGHT;
            case VENT -> SteamVent.BLOCK.get().defaultBlockState();
            // Unknown cell values fall back to the mound block.
            default -> MOUND;
        };
    }

    /** Plateau piece in the big cell {@code cx, cz}, cached (one decision per cell). */
    @Nullable
    private static Placement big(Ground ground, CraterLayout layout, int cx, int cz) {
        return placed(BIG, ground, layout.seed(), cx, cz, layout.plateau(cx, cz));
    }

    /** Crater piece in the cell {@code cx, cz}, cached (one decision per cell). */
    @Nullable
    private static Placement piece(Ground ground, CraterLayout layout, int cx, int cz) {
        return placed(PIECES, ground, layout.seed(), cx, cz, layout.crater(cx, cz));
    }

    /** Anchors a layout spot on the ground, cached by cell. */
    @Nullable
    private static Placement placed(Map<Long, Placement> cache, Ground ground, long seed,
                                    int cx, int cz, @Nullable CraterLayout.Spot spot) {
        // The seed is folded into the key so static caches shared by several worlds keep their
        // decisions apart.
        long key = seed ^ ChunkPos.asLong(cx, cz);
        synchronized (cache) {
            // containsKey is needed because a cell without a piece is cached as null, which get
            // alone cannot tell from a missing entry.
            if (cache.containsKey(key)) return cache.get(key);
        }
        // The lock is not held while computing, so two callers may compute the same cell; the
        // later put wins.
        Placement p = null;
        if (spot != null) {
            BlockTemplate t = spot.template();
            // Plateau and crater pieces use the earth mix for earth cells; small shapes use the
            // mound block instead.
            p = new Placement(t, spot.x(), base(ground, spot.x(), spot.z(), t.reach()),
                    spot.z(), spot.turns(), spot.mirror(), true);
        }
        synchronized (cache) {
            cache.put(key, p);
        }
        return p;
    }

    /** The small shape and steam vent of cell {@code cx, cz}, cached. */
    private static Cell small(Ground ground, CraterLayout layout, int cx, int cz) {
        long key = layout.seed() ^ ChunkPos.asLong(cx, cz);
        synchronized (SMALL) {
            // A Cell is stored even for bare cells, so null here only means not yet computed.
            Cell known = SMALL.get(key);
            if (known != null) return known;
        }

        // Seeded per cell, so a cell draws the same sequence every time. Reordering or adding
        // draws below changes every cell's layout.
        RandomSource random = random(layout.seed(), cx, cz, 7_999_973L);
        Placement shape = null;
        if (random.nextInt(100) >= EMPTY_CHANCE) {
            BlockTemplate t = SHAPES.get(pick(random));
            // The margin keeps the whole shape inside its cell. Reach 10 gives margin 11 and range
            // 34, so x lies 11..44 blocks into the cell. A cell too narrow still gets a range of
            // 1.
            int margin = t.reach() + 1, range = Math.max(1, CELL - 2 * margin);
            // The template is chosen once; only position, rotation and mirror are retried. After
            // ATTEMPTS failures the cell has no shape.
            for (int attempt = 0; attempt < ATTEMPTS && shape == null; attempt++) {
                int x = cx * CELL + margin + random.nextInt(range);
                int z = cz * CELL + margin + random.nextInt(range);
                // Height 0 is a placeholder for the footprint test, which reads only the mask. The
                // ground is sampled only after the test passes.
                Placement p = new Placement(t, x, 0, z, random.nextInt(4), random.nextBoolean(), false);
                if (!clear(layout, p)) continue; // keep shapes off plateaus and craters
                shape = new Placement(t, x, base(ground, x, z, t.reach()), z, p.turns(), p.mirror(), false);
            }
        }

        BlockPos vent = null;
        // Rolled whether or not a shape was placed, which keeps the draw order fixed.
        if (random.nextInt(100) < VENT_CHANCE) {
            // Keeps the vent 8 blocks from each cell edge, at offsets 8..47. A vent under a
            // shape's mask never appears, since only plain columns place vents.
            int vx = cx * CELL + 8 + random.nextInt(CELL - 16);
            int vz = cz * CELL + 8 + random.nextInt(CELL - 16);
            if (layout.plateauDistance(vx, vz) > 2.0F && !layout.onCrater(vx, vz))
                vent = new BlockPos(vx, 0, vz);
        }

        Cell cell = new Cell(shape, vent);
        synchronized (SMALL) {
            SMALL.put(key, cell);
        }
        return cell;
    }

    /** True when no sampled column under the shape lies near a plateau or on a crater. */
    private static boolean clear(CraterLayout layout, Placement p) {
        int r = p.template().reach();
        // Samples every second column in both directions, about a quarter of the square.
        for (int wx = p.x() - r; wx <= p.x() + r; wx += 2)
            for (int wz = p.z() - r; wz <= p.z() + r; wz += 2)
                if (p.over(wx, wz) && (layout.plateauDistance(wx, wz) <= 2.0F || layout.onCrater(wx, wz)))
                    return false;
        return true;
    }

    /** Weighted pick over SHAPES by WEIGHTS. */
    private static int pick(RandomSource random) {
        int total = 0;
        for (int w : WEIGHTS) total += w;
        // The weights total 38. A roll of 20 passes tower_tall (8) and tower (10) and lands on
        // index 2, tower_small.
        int roll = random.nextInt(total);
        for (int i = 0; i < WEIGHTS.length; i++) {
            roll -= WEIGHTS[i];
            if (roll < 0) return i;
        }
        // Not reached, since the roll is always below the total.
        return 0;
    }

    /** Base level at (x, z): the rounded mean ground height of five points, less one. */
    private static int base(Ground ground, int x, int z, int reach) {
        int r = reach / 2;
        int sum = ground.at(x, z) + ground.at(x + r, z) + ground.at(x - r, z) + ground.at(x, z + r) + ground.at(x, z - r);
        // Rounding comes before the minus one: heights 64, 65, 66, 64, 65 average 64.8, round to
        // 65 and give base 64, one block into the ground.
        return Math.round(sum / 5.0F) - 1;
    }

    private static List<BlockTemplate> load(String... names) {
        return Stream.of(names).map(n -> BlockTemplate.load(FOLDER, n)).toList();
    }
}
