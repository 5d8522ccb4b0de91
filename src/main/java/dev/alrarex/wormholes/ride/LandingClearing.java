/*
 * Clears natural growth from a disc around an arrival point, then removes the rest of any tree it
 * cut into, while leaving built blocks, persistent leaves and logs with no leaves nearby. clear is
 * the entry point: it returns zone levels untouched, runs clearAround unless
 * UltraPlantLightning.isUltraPlant reports the level, and then rebuilds the arrival at the
 * position WormholeDestinations.groundBelow gives. clearAround records every tree log and natural
 * leaf it replaces, and removeWholeTrees starts from those lists to fell connected logs and to
 * strip canopy left with no log nearby. The landing search also calls isBuilt and isVegetation to
 * tell real ground from growth.
 */
package dev.alrarex.wormholes.ride;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

final class LandingClearing {
    /**
     * RADIUS bounds the cleared disc horizontally, and BELOW and ABOVE bound it vertically
     * relative to the centre block; LEAF_REACH is the leaf distance used for canopy searches and
     * the log-to-leaf test.
     */
    private static final int RADIUS = 14;
    private static final int BELOW = 2;
    private static final int ABOVE = 30;
    private static final int MAX_TREE_LOGS = 12_000;
    private static final int LEAF_REACH = 6;
    private static final int TREE_CHECK_LOGS = 64;
    /**
     * Block tags and blocks treated as placed by players, so clearing leaves them in place.
     */
    private static final List<TagKey<Block>> BUILT_TAGS = List.of(
            BlockTags.PLANKS, BlockTags.STAIRS, BlockTags.SLABS, BlockTags.WALLS,
            BlockTags.FENCES, BlockTags.FENCE_GATES, BlockTags.DOORS, BlockTags.TRAPDOORS,
            BlockTags.WOOL, BlockTags.WOOL_CARPETS, BlockTags.CROPS, BlockTags.RAILS,
            BlockTags.BUTTONS, BlockTags.PRESSURE_PLATES, BlockTags.CANDLES,
            BlockTags.IMPERMEABLE);
    private static final Set<Block> BUILT_BLOCKS = Set.of(
            Blocks.FARMLAND, Blocks.DIRT_PATH, Blocks.TORCH, Blocks.WALL_TORCH, Blocks.LANTERN,
            Blocks.GLASS_PANE, Blocks.LADDER, Blocks.SCAFFOLDING);
    private static final List<TagKey<Block>> VEGETATION_TAGS = List.of(
            BlockTags.LEAVES, BlockTags.LOGS, BlockTags.FLOWERS, BlockTags.SAPLINGS,
            BlockTags.REPLACEABLE_BY_TREES, BlockTags.WART_BLOCKS, BlockTags.CAVE_VINES);
    private static final Set<Block> VEGETATION_BLOCKS = Set.of(
            Blocks.BAMBOO, Blocks.SUGAR_CANE, Blocks.CACTUS, Blocks.SWEET_BERRY_BUSH,
            Blocks.BROWN_MUSHROOM, Blocks.RED_MUSHROOM, Blocks.BROWN_MUSHROOM_BLOCK,
            Blocks.RED_MUSHROOM_BLOCK, Blocks.MUSHROOM_STEM, Blocks.SHROOMLIGHT,
            Blocks.CRIMSON_FUNGUS, Blocks.WARPED_FUNGUS, Blocks.WEEPING_VINES,
            Blocks.WEEPING_VINES_PLANT, Blocks.TWISTING_VINES, Blocks.TWISTING_VINES_PLANT,
            Blocks.CHORUS_PLANT, Blocks.CHORUS_FLOWER, Blocks.AZALEA, Blocks.FLOWERING_AZALEA,
            Blocks.MOSS_CARPET, Blocks.PUMPKIN, Blocks.MELON);

    private LandingClearing() {
    }

    /** Clears growth around the landing spot and drops the arrival onto the ground below. */
    static WormholeDestinations.Arrival clear(WormholeDestinations.Arrival arrival) {
        ServerLevel level = arrival.level();
        BlockPos centre = BlockPos.containing(arrival.pos());
        // Zone levels get neither clearing nor the ground adjustment: the arrival comes back
        // exactly as given.
        if (UltraZones.isZone(level)) {
            return arrival;
        }
        if (!UltraPlantLightning.isUltraPlant(level)) {
            clearAround(level, centre);
        }
        return new WormholeDestinations.Arrival(
                level,
                WormholeDestinations.groundBelow(level, arrival.pos()),
                arrival.yaw(),
                arrival.plan());
    }

    private static void clearAround(ServerLevel level, BlockPos centre) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState randomState = level.getChunkSource().randomState();
        List<BlockPos> cutLogs = new ArrayList<>();
        List<BlockPos> cutLeaves = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                // Keeps a round footprint: dx=10, dz=10 gives 200, which exceeds 196 and is
                // skipped, while dx=14, dz=0 is kept.
                if (dx * dx + dz * dz > RADIUS * RADIUS) {
                    continue;
                }
                int x = centre.getX() + dx;
                int z = centre.getZ() + dz;
                int terrainTop = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, randomState);
                // Starting no lower than the generated terrain top leaves natural ground alone, so
                // only blocks on the surface or above it are cleared.
                for (int y = Math.max(terrainTop, centre.getY() - BELOW); y <= centre.getY() + ABOVE; y++) {
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    // Pure fluid blocks such as water are skipped, but blocks that have a
                    // WATERLOGGED property are still processed even when they hold water.
                    if (state.isAir() || (!state.getFluidState().isEmpty() && !state.hasProperty(BlockStateProperties.WATERLOGGED))) {
                        continue;
                    }
                    if (state.is(BlockTags.LOGS)) {
                        // Only logs connected to natural leaves count as a
                        // tree; other log blocks are left standing.
                        if (!isTreeLog(level, pos.immutable())) {
                            continue;
                        }
                        // The position is copied because pos is mutable and is reused for the next
                        // block.
                        cutLogs.add(pos.immutable());
                    } else if (isNaturalLeaves(state)) {
                        cutLeaves.add(pos.immutable());
                    } else if (state.is(BlockTags.LEAVES) || isBuilt(level, pos, state)) {
                        continue;
                    }
                    // emptyBlock puts water back instead of air on underwater levels, so the
                    // clearing does not leave dry pockets.
                    level.setBlock(pos, emptyBlock(level), Block.UPDATE_ALL);
                }
            }
        }
        // The logs and leaves in these lists have already been replaced, so the follow-up search
        // only reads their neighbours.
        removeWholeTrees(level, cutLogs, cutLeaves);
    }

    private static void removeWholeTrees(ServerLevel level, List<BlockPos> cutLogs, List<BlockPos> cutLeaves) {
        if (cutLogs.isEmpty() && cutLeaves.isEmpty()) {
            return;
        }
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> logQueue = new ArrayDeque<>();
        for (BlockPos cut : cutLogs) {
            // Cut positions go into seen first so that queueLogsAround never queues them again.
            seen.add(cut);
            queueLogsAround(level, cut, seen, logQueue);
        }
        // Follow cut leaves through the canopy a bounded distance to reach the
        // logs of trees whose trunk lies outside the cleared area.
        ArrayDeque<BlockPos> leafQueue = new ArrayDeque<>(cutLeaves);
        Map<BlockPos, Integer> leafDepth = new HashMap<>();
        cutLeaves.forEach(p -> leafDepth.put(p, 0));
        while (!leafQueue.isEmpty()) {
            BlockPos p = leafQueue.poll();
            int depth = leafDepth.get(p);
            for (Direction d : Direction.values()) {
                BlockPos n = p.relative(d);
                BlockState state = level.getBlockState(n);
                if (state.is(BlockTags.LOGS)) {
                    if (seen.add(n)) {
                        logQueue.add(n);
                    }
                } else if (depth < LEAF_REACH && isNaturalLeaves(state) && !leafDepth.containsKey(n)) {
                    leafDepth.put(n, depth + 1);
                    leafQueue.add(n);
                }
            }
        }
        int count = 0;
        List<BlockPos> felled = new ArrayList<>(cutLogs);
        // Felling stops after 12,000 logs, so a huge connected log mass is only partly removed.
        while (!logQueue.isEmpty() && count < MAX_TREE_LOGS) {
            BlockPos p = logQueue.poll();
            // A queued position is read again because it may have been replaced since it was
            // queued.
            if (!level.getBlockState(p).is(BlockTags.LOGS)) {
                continue;
            }
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            felled.add(p);
            count++;
            queueLogsAround(level, p, seen, logQueue);
        }
        Set<BlockPos> canopy = new HashSet<>();
        // The canopy search starts from felled logs and cut leaves at depth 0, so only leaves
        // within six face steps of them can be removed.
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(felled);
        queue.addAll(cutLeaves);
        Map<BlockPos, Integer> depthOf = new HashMap<>();
        queue.forEach(p -> depthOf.put(p, 0));
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            int depth = depthOf.get(p);
            if (depth >= LEAF_REACH) {
                continue;
            }
            for (Direction d : Direction.values()) {
                BlockPos n = p.relative(d);
                if (!depthOf.containsKey(n) && isNaturalLeaves(level.getBlockState(n))) {
                    depthOf.put(n, depth + 1);
                    canopy.add(n);
                    queue.add(n);
                }
            }
        }
        // Returning here also ensures encapsulatingPositions has a position to wrap, so
        // orElseThrow does not throw.
        if (canopy.isEmpty()) {
            return;
        }
        // Growing the box by LEAF_REACH includes every log that could be close enough to keep a
        // canopy leaf alive.
        BoundingBox around = BoundingBox.encapsulatingPositions(canopy)
                .orElseThrow()
                .inflatedBy(LEAF_REACH);
        List<BlockPos> standing = BlockPos.betweenClosedStream(around)
                .filter(p -> level.getBlockState(p).is(BlockTags.LOGS))
                .map(BlockPos::immutable)
                .toList();
        for (BlockPos leaf : canopy) {
            // Manhattan distance is compared: a leaf at 0,0,0 with its nearest standing log at
            // 3,2,2 is 7 away, so it is removed.
            if (standing.stream().noneMatch(log -> leaf.distManhattan(log) <= LEAF_REACH)) {
                level.setBlock(leaf, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    private static void queueLogsAround(ServerLevel level, BlockPos p, Set<BlockPos> seen, ArrayDeque<BlockPos> queue) {
        // Checks the whole 3x3x3 cube, diagonals included, so logs that touch only at edges or
        // corners are still joined.
        for (BlockPos n : BlockPos.betweenClosed(p.offset(-1, -1, -1), p.offset(1, 1, 1))) {
            BlockPos at = n.immutable();
            // Non-log positions are marked seen as well, so no position is read twice during one
            // removal.
            if (seen.add(at) && level.getBlockState(at).is(BlockTags.LOGS)) {
                queue.add(at);
            }
        }
    }

    private static boolean isNaturalLeaves(BlockState state) {
        // Leaves without the PERSISTENT property count as natural; leaves that have the property
        // count only when it is false.
        return state.is(BlockTags.LEAVES)
                && (!state.hasProperty(LeavesBlock.PERSISTENT) || !state.getValue(LeavesBlock.PERSISTENT));
    }

    /**
     * Searches outward from start through diagonally touching logs and returns true when any of
     * them touches a natural leaf in its 3x3x3 cube.
     */
    private static boolean isTreeLog(ServerLevel level, BlockPos start) {
        Set<BlockPos> seen = new HashSet<>(Set.of(start));
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(seen);
        // The search stops once more than 64 logs have been seen, so a large leafless log build
        // returns false rather than being searched to the end.
        while (!queue.isEmpty() && seen.size() <= TREE_CHECK_LOGS) {
            BlockPos p = queue.poll();
            for (BlockPos n : BlockPos.betweenClosed(p.offset(-1, -1, -1), p.offset(1, 1, 1))) {
                BlockState state = level.getBlockState(n);
                if (isNaturalLeaves(state)) {
                    return true;
                }
                if (state.is(BlockTags.LOGS) && seen.add(n.immutable())) {
                    queue.add(n.immutable());
                }
            }
        }
        return false;
    }

    /**
     * A block counts as built if it has a block entity, matches the built tags or blocks, or sits
     * inside a piece of any structure, since the predicate accepts every structure.
     */
    static boolean isBuilt(ServerLevel level, BlockPos pos, BlockState state) {
        return state.hasBlockEntity()
                || isAny(state, BUILT_TAGS, BUILT_BLOCKS)
                || level.structureManager()
                .getStructureWithPieceAt(pos, structure -> true)
                .isValid();
    }

    private static boolean isAny(BlockState state, List<TagKey<Block>> tags, Set<Block> blocks) {
        // The set is checked before the tags because a set lookup is cheaper than a tag scan.
        if (blocks.contains(state.getBlock())) {
            return true;
        }
        for (TagKey<Block> tag : tags) {
            if (state.is(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts natural leaves, or dry non-air blocks tagged replaceable by trees, plus chorus
     * plants and flowers.
     */
    static boolean isClearableGrowth(BlockState state) {
        return isNaturalLeaves(state)
                || (!state.isAir()
                && state.getFluidState().isEmpty()
                && (state.is(BlockTags.REPLACEABLE_BY_TREES) || state.is(Blocks.CHORUS_PLANT) || state.is(Blocks.CHORUS_FLOWER)));
    }

    static boolean isVegetation(BlockState state) {
        // Blocks with any fluid state are excluded, so waterlogged growth does not count as
        // vegetation.
        return !state.isAir() && state.getFluidState().isEmpty() && isAny(state, VEGETATION_TAGS, VEGETATION_BLOCKS);
    }

    /**
     * Gives water on underwater levels and air elsewhere, so cleared space matches the level's
     * surrounding medium.
     */
    static BlockState emptyBlock(Level level) {
        return UltraWarpRules.isUnderwater(level)
                ? Blocks.WATER.defaultBlockState()
                : Blocks.AIR.defaultBlockState();
    }

}
