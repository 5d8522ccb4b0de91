/*
 * Reads the bundled shape list once, when registration starts, and queues one deferred block per
 * line. Each block's base is looked up and its properties copied only when its supplier runs
 * during registry creation. The deferred register is attached to the mod bus only after every
 * entry is queued.
 */
package dev.alrarex.wormholes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers shaped variants of existing blocks from a bundled list: each non-blank line names a
 * shape (slab, stairs, wall or fence) and a base block id, and becomes a block named
 * {@code <base path>_<shape>} that copies the base block's properties.
 */
public final class NaturalShapes {
    private static final String LIST = "/data/hyperspace_wormholes/natural_shapes.txt";

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("hyperspace_wormholes");

    private NaturalShapes() {}

    public static void register(IEventBus modBus) {
        for (String line : lines()) {
            // A line such as "slab minecraft:stone" splits into "slab" and "minecraft:stone".
            // Extra tokens are ignored, and a line with a single token throws here.
            String[] parts = line.trim().split("\\s+");
            ResourceLocation baseId = ResourceLocation.parse(parts[1]);
            // Only the base path is kept, so "minecraft:stone" with "slab" gives "stone_slab" in
            // this mod's namespace. An unknown shape is not caught until the supplier runs.
            BLOCKS.register(baseId.getPath() + "_" + parts[0], () -> {
                Block base = BuiltInRegistries.BLOCK.get(baseId);
                // The shaped block gives off the same light as the base block's default state.
                int light = base.defaultBlockState().getLightEmission();
                BlockBehaviour.Properties properties = BlockBehaviour.Properties.ofFullCopy(base)
                        .mapColor(base.defaultMapColor())
                        .lightLevel(state -> light);
                // The first token picks the block class, and stairs also take the base's default
                // state.
                return switch (parts[0]) {
                    case "stairs" -> new StairBlock(base.defaultBlockState(), properties);
                    case "slab" -> new SlabBlock(properties);
                    case "wall" -> new WallBlock(properties.forceSolidOn());
                    case "fence" -> new FenceBlock(properties);
                    default -> throw new IllegalStateException(
                            "unknown shape in " + LIST + ": " + line);
                };
            });
        }
        // This must follow the loop, since entries are queued on the register before it is
        // attached to the bus.
        BLOCKS.register(modBus);
    }

    /**
     * A missing resource is turned into an unchecked exception, so mod loading stops instead of
     * registering nothing. Whitespace-only lines are dropped.
     */
    private static java.util.List<String> lines() {
        try (InputStream raw = NaturalShapes.class.getResourceAsStream(LIST)) {
            if (raw == null) {
                throw new IOException("missing " + LIST);
            }
            return new BufferedReader(new InputStreamReader(raw, StandardCharsets.UTF_8))
                    .lines().filter(l -> !l.isBlank()).toList();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
