/*
 * Checks that the ultra_crater_formations feature leaves the same blocks whatever order a region's
 * chunks are generated in. generate() lays flat ground over an 8×8-chunk square, runs the feature
 * once per chunk forward or backward, and returns every non-air block. The test runs it forward in
 * one world and backward in another with the same seed, then compares the two maps.
 */
package dev.alrarex.wormholes.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alrarex.wormholes.Wormholes;
import host.Game;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import org.junit.jupiter.api.Test;

class UltraCraterFeatureTest {
    private static final int FROM = 64000, CHUNKS = 8;

    /** Flat coarse dirt over the level's generated stone, then the feature run chunk by chunk in the given order; the blocks it leaves. */
    private static Map<BlockPos, Block> generate(ServerLevel level, boolean reversed) {
        for (int x = FROM; x < FROM + 16 * CHUNKS; x++)
            for (int z = FROM; z < FROM + 16 * CHUNKS; z++)
                for (int y = 60; y < 64; y++) level.setBlock(new BlockPos(x, y, z), (y < 63 ? Blocks.STONE : Blocks.COARSE_DIRT).defaultBlockState(), 2);
        CellFeature feature = (CellFeature) BuiltInRegistries.FEATURE.get(Wormholes.id("ultra_crater_formations"));
        for (int i = 0; i < CHUNKS * CHUNKS; i++) {
            // The random is seeded by the loop index, not the chunk, so a reversed run gives each
            // chunk a different one; matching results need the blocks to follow from the world and
            // position rather than from that random. Chunk c sits at column c % 8, row c / 8, so c
            // = 9 starts at (64016, 64016).
            int c = reversed ? CHUNKS * CHUNKS - 1 - i : i;
            feature.place(level, new ChunkGenerator(), RandomSource.create(i), new BlockPos(FROM + 16 * (c % CHUNKS), 64, FROM + 16 * (c / CHUNKS)));
        }
        Map<BlockPos, Block> blocks = new HashMap<>();
        for (BlockPos pos : BlockPos.betweenClosed(FROM, 48, FROM, FROM + 16 * CHUNKS - 1, 140, FROM + 16 * CHUNKS - 1))
            if (!level.getBlockState(pos).isAir()) blocks.put(pos.immutable(), level.getBlockState(pos).getBlock());
        return blocks;
    }

    @Test
    void formationsAndVentsAreStampedTheSameWhicheverChunkComesFirst() {
        // Two worlds whose ground is the same stone and whose biomes place no features of their own.
        ServerLevel one = Game.GAME.server.getLevel(Wormholes.WILDS_CAVE);
        ServerLevel other = Game.GAME.server.getLevel(Wormholes.WILDS_CLIFF);
        assertEquals(one.getSeed(), other.getSeed());
        Map<BlockPos, Block> blocks = generate(one, false);
        assertTrue(blocks.containsValue(SteamVent.BLOCK.get()));
        assertTrue(blocks.containsValue(Blocks.BROWN_TERRACOTTA) || blocks.containsValue(Blocks.YELLOW_TERRACOTTA));
        assertTrue(blocks.containsValue(Blocks.DIRT));
        assertEquals(blocks, generate(other, true));
    }
}
