/*
 * Fills one chunk of the Wilds crag with sand columns from y 70 to 79, with stone at y 78. It then
 * runs ultra_desert_sands once and samples every fifth column in x and z.
 */
package dev.alrarex.wormholes.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alrarex.wormholes.DesertBlocks;
import dev.alrarex.wormholes.Wormholes;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import org.junit.jupiter.api.Test;

class UltraDesertSandFeatureTest {
    @Test
    void sandInTheTopFourBlocksTurnsToTheDesertSand() {
        ServerLevel level = Game.GAME.server.getLevel(Wormholes.WILDS_CRAG);
        int x0 = 60000, z0 = 60000;
        for (int x = x0; x < x0 + 16; x++)
            for (int z = z0; z < z0 + 16; z++) {
                for (int y = 70; y < 80; y++) level.setBlock(new BlockPos(x, y, z), Blocks.SAND.defaultBlockState(), 2);
                // The stone layer shows depth is counted from the top of the column: y 78 stays
                // stone, yet the sand below it down to y 76 still turns, while y 75, the fifth
                // block down, stays plain sand.
                level.setBlock(new BlockPos(x, 78, z), Blocks.STONE.defaultBlockState(), 2);
            }
        CellFeature feature = (CellFeature) BuiltInRegistries.FEATURE.get(Wormholes.id("ultra_desert_sands"));
        // The origin lies inside the chunk rather than at its corner, yet every sampled column,
        // corners included, is changed.
        assertTrue(feature.place(level, new ChunkGenerator(), RandomSource.create(1), new BlockPos(x0 + 3, 80, z0 + 5)));

        // Without Chipped the warm and pearl patches fall back to the base white sand.
        for (int x = x0; x < x0 + 16; x += 5)
            for (int z = z0; z < z0 + 16; z += 5) {
                assertEquals(DesertBlocks.WHITE_SAND.get(), level.getBlockState(new BlockPos(x, 79, z)).getBlock());
                assertEquals(Blocks.STONE, level.getBlockState(new BlockPos(x, 78, z)).getBlock());
                assertEquals(DesertBlocks.WHITE_SAND.get(), level.getBlockState(new BlockPos(x, 76, z)).getBlock());
                assertEquals(Blocks.SAND, level.getBlockState(new BlockPos(x, 75, z)).getBlock());
            }
    }
}
