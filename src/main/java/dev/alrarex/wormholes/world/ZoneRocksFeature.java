package dev.alrarex.wormholes.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

import org.jetbrains.annotations.Nullable;

/**
 * Scatters rock shapes around a zone, at most one per cell. Each chunk looks
 * at every rock whose pit or shape can reach it, digs the pits around them
 * and places the parts of the rocks that fall inside the chunk.
 */
public class ZoneRocksFeature extends CellFeature {
    /**
     * Cells are 18 blocks on a side, and each holds at most one rock.
     */
    private static final int CELL = 18;
    private static final int REACH = 24;
    private static final int ATTEMPTS = 6;
    /** Radius of the pit dug around a rock. */
    private static final int PIT = 22;
    /** Surface blocks moved down onto a pit's floor. */
    private static final int SKIN = 4;

    /** Height the pit scan starts from. */
    private static final int TOP = 76;
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private final String zone;
    private final List<String> rocks;

    /** Rock picked for each cell hash, cached. */
    private final Map<Long, Optional<Rock>> picked = new ConcurrentHashMap<>();

    private record Rock(Zone shape, int x, int z, int ground, Rotation rotation, int margin) {}

    public ZoneRocksFeature(String zone, List<String> rocks) {
        this.zone = zone;
        this.rocks = rocks;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator chunkGenerator, RandomSource random, BlockPos origin) {
        ChunkPos chunk = new ChunkPos(origin);
        RandomState noise = level.getLevel().getChunkSource().randomState();
        Zone home = Zone.get(zone);
        // far is 46. For a chunk spanning x 0..15, cells -3..3 are scanned: floorDiv(-46, 18) = -3
        // and floorDiv(61, 18) = 3. A rock whose reach plus PIT exceeds far may be missed by
        // chunks it would touch.
        int far = REACH + PIT;
        int x0 = Math.floorDiv(chunk.getMinBlockX() - far, CELL);
        int x1 = Math.floorDiv(chunk.getMaxBlockX() + far, CELL);
        int z0 = Math.floorDiv(chunk.getMinBlockZ() - far, CELL);
        int z1 = Math.floorDiv(chunk.getMaxBlockZ() + far, CELL);
        List<Rock> near = new ArrayList<>();
        for (int cx = x0; cx <= x1; cx++) {
            for (int cz = z0; cz <= z1; cz++) {
                Rock rock = picked(level, chunkGenerator, noise, home, cx, cz);
                // The pit's reach decides whether a rock is kept here. Below, the shape is placed
                // only where its own reach covers the chunk.
                if (rock != null && reaches(rock, chunk, rock.shape().reach() + PIT)) {
                    near.add(rock);
                }
            }
        }
        // dig every pit before placing any rock, so no pit cuts into a rock
        // that is already placed
        for (Rock rock : near) {
            dig(level, chunk, rock);
        }
        for (Rock rock : near) {
            if (reaches(rock, chunk, rock.shape().reach())) {
                rock.shape().placeTurned(level, chunk, rock.x(), rock.ground(), rock.z(), rock.rotation(), true);
            }
        }
        return true;
    }

    @Nullable
    private Rock picked(WorldGenLevel level, ChunkGenerator generator, RandomState noise, Zone home, int cx, int cz) {
        // The hash depends only on the seed, the cell and a constant salt. Every chunk that looks
        // at a cell therefore gets the same pick.
        long cell = cellHash(level.getSeed(), cx, cz, 0x20C4L);
        // Picks are deterministic, so clearing the cache only costs recomputation. The size check
        // and the clear are not atomic with other threads' inserts.
        if (picked.size() > 100000) {
            picked.clear();
        }
        // ConcurrentHashMap cannot hold null, so Optional records empty cells. Without it they
        // would be recomputed on every lookup.
        return picked.computeIfAbsent(cell,
                key -> Optional.ofNullable(pick(level, generator, noise, home, cx, cz, cell))).orElse(null);
    }

    /** Tries a few spots in the cell; null if none is clear of the zone. */
    @Nullable
    private Rock pick(WorldGenLevel level, ChunkGenerator generator, RandomState noise, Zone home, int cx, int cz, long cell) {
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            // The first attempt uses the cell hash itself; later attempts rehash it with an
            // offset.
            long h = attempt == 0 ? cell : mix(cell + 0x61L * attempt);
            int x = cx * CELL + (int) (unit(mix(h + 1)) * CELL);
            int z = cz * CELL + (int) (unit(mix(h + 2)) * CELL);
            Zone shape = Zone.get(rocks.get((int) (unit(mix(h + 3)) * rocks.size())));
            Rotation rotation = Rotation.values()[(int) (unit(mix(h + 4)) * 4)];
            // skip spots where the rock would run into the zone's own build
            int reach = shape.reach();
            Zone copy = home.near(x, z);
            // A spot is rejected only if it overlaps the copy and the rotated shape is not clear
            // of it.
            if (copy.overlaps(x, z, reach) && !shape.clearOf(copy, x, z, rotation)) {
                continue;
            }
            // lowest surface of a cross around the spot
            int ground = Integer.MAX_VALUE;
            // The five samples are the spot and four points half the reach away along each axis.
            // For reach 10 those are ±5. Subtracting 1 gives the top block rather than the first
            // free one.
            for (int[] at : new int[][]{{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                ground = Math.min(ground, generator.getBaseHeight(x + at[0] * reach / 2, z + at[1] * reach / 2,
                        Heightmap.Types.WORLD_SURFACE_WG, level, noise) - 1);
            }
            // The rock sits one block below the lowest sample. The margin is 2 plus 0 or 1.
            return new Rock(shape, x, z, ground - 1, rotation, 2 + (int) (unit(mix(h + 5)) * 2));
        }
        return null;
    }

    private static boolean reaches(Rock rock, ChunkPos chunk, int reach) {
        // This is a square box test on both axes, not a circular distance.
        return rock.x() + reach >= chunk.getMinBlockX() && rock.x() - reach <= chunk.getMaxBlockX()
                && rock.z() + reach >= chunk.getMinBlockZ() && rock.z() - reach <= chunk.getMaxBlockZ();
    }

    /**
     * Lowers the terrain around a rock to a floor that rises with distance
     * from it, moving the top few blocks of each column down onto the floor.
     */
    private static void dig(WorldGenLevel level, ChunkPos chunk, Rock rock) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockState[] skin = new BlockState[SKIN];
        for (int x = chunk.getMinBlockX(); x <= chunk.getMaxBlockX(); x++) {
            for (int z = chunk.getMinBlockZ(); z <= chunk.getMaxBlockZ(); z++) {
                float distance = rock.shape().distanceTo(rock.x(), rock.z(), rock.rotation(), x, z, PIT);
                if (distance > PIT) {
                    continue;
                }
                // The floor rises one block per two blocks of distance past the margin and never
                // goes below ground. For ground 60, margin 2 and distance 9 it is 60 + ceil(3.5) =
                // 64.
                int floor = rock.ground() + Math.max(0, (int) Math.ceil((distance - rock.margin()) / 2F));
                // The scan starts at TOP, so terrain above y 76 is left alone.
                int top = TOP;
                while (top > floor && level.getBlockState(pos.set(x, top, z)).isAir()) {
                    top--;
                }
                if (top <= floor) {
                    continue;
                }
                // All skin blocks are read before any block is written, so overlapping read and
                // write ranges still copy the original blocks. skin[0] is the surface block.
                for (int i = 0; i < SKIN; i++) {
                    skin[i] = level.getBlockState(pos.set(x, top - i, z));
                }
                for (int y = top; y > floor; y--) {
                    // Only clients are notified; neighbours get no block updates.
                    level.setBlock(pos.set(x, y, z), AIR, Block.UPDATE_CLIENTS);
                }
                for (int i = 0; i < SKIN; i++) {
                    // The skin replaces whatever was at floor down to floor - 3.
                    level.setBlock(pos.set(x, floor - i, z), skin[i], Block.UPDATE_CLIENTS);
                }
            }
        }
    }
}
