package dev.alrarex.wormholes.world;

import dev.alrarex.wormholes.LuminescentIce;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * A blob of {@link LuminescentIce} grown on a deepslate block.
 *
 * <p>The first ice takes an air block beside the origin.  Each pass, ice may sprout buds into neighbouring air, and
 * buds that are still supported by ice (or the origin) ripen a stage.  Three kinds of bud exist:
 *
 * <ul>
 * <li><b>Decoration</b> never ripens.</li>
 * <li><b>Full</b> ripens three stages and then turns into ice.</li>
 * <li><b>Stunted</b> ripens three stages and then stops.</li>
 * </ul>
 *
 * <p>Once the ice counts more than {@link #MAX_CONNECTED} blocks, new buds are only decoration or stunted.  Growth
 * runs {@link #CYCLES} passes and stays within {@link #REACH} blocks of the origin on each axis.
 */
public class LuminescentIceFeature extends CellFeature {

    /** How many passes the growth rules run. */
    private static final int CYCLES = 100;

    /** The chance that a bud sprouts from a block of ice towards one direction, per pass. */
    private static final float BUD_CHANCE = 0.1f;

    /** With more ice than this, new buds are only decoration or stunted. */
    private static final int MAX_CONNECTED = 16;

    /** The furthest a bud may grow from the origin, per axis. */
    private static final int REACH = 8;

    /**
     * Cached once because each call to values() on an enum returns a new array.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    private enum Growth {
        DECORATION,
        FULL,
        STUNTED
    }

    /**
     * A growing bud, facing away from the block it sprouted from.
     */
    private static final class Bud {
        final Direction facing;

        final Growth growth;

        /**
         * Runs from 0 to 3. A full bud at stage 3 turns into ice on its next supported ripening,
         * and a stunted one stays at 3.
         */
        int stage;

        Bud(Direction facing, Growth growth) {
            this.facing = facing;
            this.growth = growth;
        }
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator chunkGenerator, RandomSource random, BlockPos origin) {
        // Only a block in the deepslate ore-replaceable tag can seed ice. Anything else places
        // nothing.
        if (!level.getBlockState(origin).is(BlockTags.DEEPSLATE_ORE_REPLACEABLES)) {
            return false;
        }

        // The first ice takes a random air block beside the origin.
        List<BlockPos> open = new ArrayList<>();
        for (Direction d : DIRECTIONS) {
            BlockPos pos = origin.relative(d);
            if (air(level, pos)) {
                open.add(pos);
            }
        }
        if (open.isEmpty()) {
            return false;
        }

        // Insertion order keeps the final placement loop in the order the ice grew.
        Set<BlockPos> ice = new LinkedHashSet<>();
        ice.add(open.get(random.nextInt(open.size())));
        Map<BlockPos, Bud> buds = new HashMap<>();

        // The lump is rebuilt before each pass. Ice added during a pass is a fixed-list miss, so
        // it only sprouts and ripens from the next pass on.
        for (int cycle = 0; cycle < CYCLES; cycle++) {
            for (BlockPos pos : lump(origin, ice)) {
                // The origin is stone: buds sprout only from ice.
                if (!pos.equals(origin)) {
                    sprout(level, origin, pos, ice, buds, random);
                }
                // A bud beside several lump blocks ripens once for each of them in one pass. A bud
                // touching the origin and one ice block can gain two stages per pass.
                ripen(origin, pos, ice, buds);
            }
        }

        BlockState state = LuminescentIce.BLOCK.get().defaultBlockState();
        for (BlockPos pos : ice) {
            // Flag 2: no neighbour updates.
            level.setBlock(pos, state, 2);
        }
        return true;
    }

    /**
     * The origin and the ice connected to it, breadth first from the origin.
     */
    private static List<BlockPos> lump(BlockPos origin, Set<BlockPos> ice) {
        // The origin is always first. The first ice touches the origin, and new ice always touches
        // its supporting ice, so every block of ice shows up here.
        List<BlockPos> out = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        out.add(origin);
        seen.add(origin);
        queue.add(origin);
        while (!queue.isEmpty()) {
            BlockPos at = queue.poll();
            for (Direction d : DIRECTIONS) {
                BlockPos next = at.relative(d);
                if (ice.contains(next) && seen.add(next)) {
                    out.add(next);
                    queue.add(next);
                }
            }
        }
        return out;
    }

    /**
     * @see #BUD_CHANCE
     */
    private static void sprout(WorldGenLevel level, BlockPos origin, BlockPos pos, Set<BlockPos> ice, Map<BlockPos, Bud> buds, RandomSource random) {
        for (Direction d : DIRECTIONS) {
            if (random.nextFloat() < BUD_CHANCE) {

                // The kind is drawn before the spot is checked. Each direction therefore uses one
                // or three random draws whatever the world holds.
                Growth growth = growth(ice.size(), random);

                BlockPos next = pos.relative(d);
                // An existing bud is never replaced, and a bud never lands on ice, on a non-air
                // block or outside the reach cube.
                if (!ice.contains(next) && !buds.containsKey(next) && near(origin, next) && air(level, next)) {
                    buds.put(next, new Bud(d, growth));
                }
            }
        }
    }

    private static Growth growth(int connected, RandomSource random) {
        // This counts all ice, so from the 17th block on no bud can become ice.
        if (connected > MAX_CONNECTED) {
            // Large ice grows only buds that never turn into ice.
            return random.nextBoolean() ? Growth.DECORATION : Growth.STUNTED;
        }
        // Below the limit, a bud is decoration 25% of the time, full 50% and stunted 25%.
        float roll = random.nextFloat();
        // Full is the most likely kind.
        return roll < 0.25f ? Growth.DECORATION : roll < 0.75f ? Growth.FULL : Growth.STUNTED;
    }

    /**
     * Ripens the buds beside one block.  A bud only ripens while the block it sprouted from is ice or the origin.
     */
    private static void ripen(BlockPos origin, BlockPos pos, Set<BlockPos> ice, Map<BlockPos, Bud> buds) {
        for (Direction d : DIRECTIONS) {
            BlockPos at = pos.relative(d);
            Bud bud = buds.get(at);
            if (bud == null || bud.growth == Growth.DECORATION ||
                    (bud.growth == Growth.STUNTED && bud.stage == 3)) {
                continue;
            }

            BlockPos support = at.relative(bud.facing.getOpposite());
            // The support is the block the bud sprouted from. If that block is gone, the bud
            // waits.
            if (!ice.contains(support) && !support.equals(origin)) {
                // Unsupported: no growth this time.
                continue;
            }

            // A full bud needs four supported ripenings: three to reach stage 3 and a fourth to
            // become ice.
            if (bud.stage < 3) {
                bud.stage++;
            }
            else {
                // Fully grown: the bud turns into ice.
                buds.remove(at);
                ice.add(at);
            }
        }
    }

    /**
     * @see #REACH
     */
    private static boolean near(BlockPos origin, BlockPos pos) {
        return Math.abs(pos.getX() - origin.getX()) <= REACH &&
               Math.abs(pos.getY() - origin.getY()) <= REACH &&
               Math.abs(pos.getZ() - origin.getZ()) <= REACH;
    }

    /**
     * Both air kinds count, because caves generate cave air rather than plain air.
     */
    private static boolean air(WorldGenLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is(Blocks.AIR) || state.is(Blocks.CAVE_AIR);
    }

}
