/*
 * Checks the waterlog_in_water structure processor on its own. It is decoded from empty data
 * through its registered type's codec, as a processor list would load it, then asked to process
 * single blocks at a spot holding water and at one five blocks above.
 */
package dev.alrarex.wormholes.world;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alrarex.wormholes.Wormholes;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import org.junit.jupiter.api.Test;

class ZoneProcessorsTest {
    @Test
    void waterlogInWaterWaterlogsOnlyBlocksPlacedIntoWater() {
        // An empty compound decodes, so the processor needs no configured fields; getOrThrow fails
        // the test on a decode error.
        ServerLevel level = Game.GAME.server.getLevel(Wormholes.WILDS_WATER);
        // As a structure's processor list names it: by its registered type, read from data.
        StructureProcessor processor = BuiltInRegistries.STRUCTURE_PROCESSOR.get(Wormholes.id("waterlog_in_water"))
                .codec().codec().decode(NbtOps.INSTANCE, new CompoundTag()).getOrThrow().getFirst();
        BlockPos wet = new BlockPos(63000, 40, 63000);
        BlockPos dry = wet.above(5);
        level.setBlock(wet, Blocks.WATER.defaultBlockState(), 2);

        BlockState light = Blocks.LIGHT.defaultBlockState();
        // The local block info is passed as null, which this processor accepts.
        StructureBlockInfo placed = processor.processBlock(level, wet, wet, null, new StructureBlockInfo(wet, light, null), new StructurePlaceSettings());
        assertTrue(placed.state().getValue(BlockStateProperties.WATERLOGGED));
        StructureBlockInfo inAir = new StructureBlockInfo(dry, light, null);
        // When nothing changes, the very same info object is returned, checked with assertSame;
        // here the spot holds no water.
        assertSame(inAir, processor.processBlock(level, dry, dry, null, inAir, new StructurePlaceSettings()));
        StructureBlockInfo stone = new StructureBlockInfo(wet, Blocks.STONE.defaultBlockState(), null);
        // Stone has no waterlogged property, so it comes back unchanged even in water.
        assertSame(stone, processor.processBlock(level, wet, wet, null, stone, new StructurePlaceSettings()));
    }
}
