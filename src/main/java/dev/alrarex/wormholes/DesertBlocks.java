/*
 * This registers two blocks in the hyperspace_wormholes namespace through a deferred block
 * register. White sand is a colored falling block copied from vanilla sand, and white sandstone is
 * a plain block copied from sandstone. Both use the snow map color. register must be given the mod
 * event bus for the blocks to be created.
 */
package dev.alrarex.wormholes;

import java.util.function.Function;

import net.minecraft.util.ColorRGBA;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ColoredFallingBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Hyperspace's own desert blocks. */
public final class DesertBlocks {

    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("hyperspace_wormholes");

    /**
     * The ColorRGBA value is the color ColoredFallingBlock uses for its falling dust particles.
     */
    public static final DeferredBlock<Block> WHITE_SAND = block("white_sand",
            p -> new ColoredFallingBlock(new ColorRGBA(0xE4DFD3), p),
            BlockBehaviour.Properties.ofFullCopy(Blocks.SAND).mapColor(MapColor.SNOW));

    public static final DeferredBlock<Block> WHITE_SANDSTONE = block("white_sandstone",
            Block::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.SANDSTONE).mapColor(MapColor.SNOW));

    private DesertBlocks() {
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
    }

    /**
     * registerBlock builds the block lazily, passing these properties into the factory when the
     * registry fires.
     */
    private static DeferredBlock<Block> block(String path, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties properties) {
        return BLOCKS.registerBlock(path, factory, properties);
    }
}
