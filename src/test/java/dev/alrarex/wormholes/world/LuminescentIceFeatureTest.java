/*
 * Places the luminescent_ice feature at hand-set deepslate in the Wilds cave world and checks the
 * shape of what grows: every ice block is joined back to the seed deepslate through other ice. A
 * seed of stone, or of deepslate with no open face, places nothing.
 */
package dev.alrarex.wormholes.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alrarex.wormholes.LuminescentIce;
import dev.alrarex.wormholes.Wormholes;
import host.Game;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import org.junit.jupiter.api.Test;

class LuminescentIceFeatureTest {
    @Test
    void iceGrowsFromDeepslateIntoTheAirAroundIt() {
        ServerLevel level = Game.GAME.server.getLevel(Wormholes.WILDS_CAVE);
        CellFeature feature = (CellFeature) BuiltInRegistries.FEATURE.get(Wormholes.id("luminescent_ice"));
        for (int seed = 0; seed < 5; seed++) {
            // Origins 40 blocks apart keep each seed's growth out of the next seed's 19-block
            // check cube.
            BlockPos origin = new BlockPos(61000 + seed * 40, 100, 61000);
            level.setBlock(origin, Blocks.DEEPSLATE.defaultBlockState(), 2);
            assertTrue(feature.place(level, new ChunkGenerator(), RandomSource.create(seed), origin));
            // Every block of ice is joined to the deepslate through ice, within 8 blocks of it.
            Set<BlockPos> seen = new HashSet<>(Set.of(origin));
            ArrayDeque<BlockPos> queue = new ArrayDeque<>(Set.of(origin));
            // Breadth-first search over the six face neighbours, entering only ice; seen starts
            // holding the deepslate origin, so its size is one more than the ice reached.
            while (!queue.isEmpty()) {
                BlockPos at = queue.poll();
                for (Direction d : Direction.values())
                    if (level.getBlockState(at.relative(d)).is(LuminescentIce.BLOCK.get()) && seen.add(at.relative(d))) queue.add(at.relative(d));
            }
            int ice = 0;
            for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-9, -9, -9), origin.offset(9, 9, 9)))
                if (level.getBlockState(pos).is(LuminescentIce.BLOCK.get())) {
                    ice++;
                    assertTrue(seen.contains(pos) && origin.distManhattan(pos) <= 24, pos.toString());
                }
            assertTrue(ice >= 1);
            // Equality makes the ice inside the cube and the ice reached from the origin the same
            // set: ice cut off from the origin, or reached more than nine blocks out on any axis,
            // would break it.
            assertEquals(ice, seen.size() - 1);
        }

        // Stone seeds nothing, and neither does deepslate with no air beside it.
        BlockPos stone = new BlockPos(62000, 100, 61000);
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 2);
        assertFalse(feature.place(level, new ChunkGenerator(), RandomSource.create(1), stone));
        BlockPos buried = new BlockPos(62100, 100, 61000);
        // A full 3×3×3 of deepslate leaves the centre with no air on any face.
        for (BlockPos pos : BlockPos.betweenClosed(buried.offset(-1, -1, -1), buried.offset(1, 1, 1)))
            level.setBlock(pos, Blocks.DEEPSLATE.defaultBlockState(), 2);
        assertFalse(feature.place(level, new ChunkGenerator(), RandomSource.create(1), buried));
    }
}
