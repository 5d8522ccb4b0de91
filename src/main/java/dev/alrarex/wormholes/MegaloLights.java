package dev.alrarex.wormholes;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Self-lit glass-like blocks: a light block and a tread at one brightness, and a dimmer shard.
 * No mob may spawn on any of them.
 */
public final class MegaloLights {
    /** Light level of the big glowing blocks; shards are dimmer. */
    private static final int LIGHT = 13;
    /**
     * Shards sit three levels below the big blocks. Both values must stay within the game's light
     * range of 0 to 15.
     */
    private static final int SHARD_LIGHT = 10;

    /**
     * The field initialisers below add entries here when the class loads, and they must do so
     * before register attaches this register to the mod bus.
     */
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("hyperspace_wormholes");

    public static final DeferredBlock<Block> LIGHT_BLOCK = block("megalo_light", LIGHT, MapColor.COLOR_CYAN);
    public static final DeferredBlock<Block> TREAD = block("megalo_tread", LIGHT, MapColor.COLOR_CYAN);
    public static final DeferredBlock<Block> SHARD = block("megalo_shard", SHARD_LIGHT, MapColor.SNOW);

    private MegaloLights() {}

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
    }

    /**
     * Each call captures its own light level in the supplier. The block is only built when the
     * registry asks for it, and every state of it emits that one level.
     */
    private static DeferredBlock<Block> block(String path, int light, MapColor colour) {
        return BLOCKS.register(path, () -> new Block(BlockBehaviour.Properties.of()
                .mapColor(colour)
                .strength(1.5f)
                .sound(SoundType.GLASS)
                .lightLevel(state -> light)
                // No mob spawns on these blocks.
                .isValidSpawn((state, level, pos, type) -> false)));
    }
}
