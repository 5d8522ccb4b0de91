/** Stand-in for Cobblemon's CobblemonBlocks: the Cobblemon blocks the mod names, registered under their ids. */
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.block.MonitorBlock;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class CobblemonBlocks {
    public static final CobblemonBlocks INSTANCE = new CobblemonBlocks();
    /**
     * Each block here is a plain Block, apart from the monitor, and has no behaviour of its own,
     * unlike Cobblemon, where the PC, healing machine and fossil analyzer have their own block
     * classes.
     */
    public static final MonitorBlock MONITOR = register("monitor", new MonitorBlock(BlockBehaviour.Properties.of().strength(2f)));
    public static final Block DAMAGED_MONITOR = register("damaged_monitor", new Block(BlockBehaviour.Properties.of().strength(2f)));
    public static final Block FOSSIL_ANALYZER = register("fossil_analyzer", new Block(BlockBehaviour.Properties.of().strength(2f)));
    public static final Block PC = register("pc", new Block(BlockBehaviour.Properties.of().strength(2f)));
    public static final Block HEALING_MACHINE = register("healing_machine", new Block(BlockBehaviour.Properties.of().strength(2f)));

    private CobblemonBlocks() {
    }

    private static <B extends Block> B register(String path, B block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("cobblemon", path), block);
    }
}
