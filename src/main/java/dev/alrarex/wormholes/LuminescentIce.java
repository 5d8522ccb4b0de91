package dev.alrarex.wormholes;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class LuminescentIce {

    /** Light level 0-15. */
    private static final int LIGHT = 5;

    /** The height the gradient starts from. */
    private static final int FROM_Y = 64;
    /**
     * How many blocks one pass through the gradient takes; it then runs back over as many again.
     */
    private static final int RUN = 8;

    /** 0xRRGGBB colour stops, run forwards and then back. */
    private static final int[] GRADIENT = {
            0xB3DAA6, 0xAFE6A7, 0xA8E2AB, 0x9DE2AF, 0x8EE3B0, 0x7EDBB3,
            0x65D2B6, 0x4FCCC0, 0x49D5DF, 0x4BC4ED, 0x49A2E2, 0x508CDD,
            0x6B8AE1, 0x7D8AE7, 0x9491E4, 0xA177BC, 0xA682B3, 0xAE85B6,
            0xAB8AAB, 0xB390AB,
    };

    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("hyperspace_wormholes");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("hyperspace_wormholes");

    public static final DeferredBlock<Block> BLOCK = BLOCKS.register("luminescent_ice", () ->
            new HalfTransparentBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.ICE)
                    .strength(2.8f)
                    .friction(0.989f)
                    .sound(SoundType.GLASS)
                    .lightLevel(state -> LIGHT)
                    .noOcclusion()
                    // Nothing spawns on it.
                    .isValidSpawn((state, level, pos, type) -> false)
                    .isRedstoneConductor((state, level, pos) -> false)));

    public static final DeferredItem<BlockItem> ITEM = ITEMS.registerSimpleBlockItem(BLOCK);

    private LuminescentIce() {
    }

    public static void register(IEventBus modBus) {
        // Both registers must be attached to the mod bus so their entries are added during
        // registration.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    /** The block together with its slab and stairs. */
    public static List<Block> family() {
        // BLOCK.get() and the registry lookups only work once registration has run.
        return List.of(BLOCK.get(), shape("slab"), shape("stairs"));
    }

    /** A shaped variant of this ice, looked up by its name suffix. */
    private static Block shape(String kind) {
        // Relies on the variants being registered under the base path plus the suffix, for example
        // luminescent_ice_slab.
        return BuiltInRegistries.BLOCK.get(Wormholes.id(BLOCK.getId().getPath() + "_" + kind));
    }

    /**
     * The tint at height y: through the gradient over {@link #RUN} blocks from {@link #FROM_Y},
     * and back again over the next.
     */
    public static int colour(float y) {
        // positiveModulo keeps heights below FROM_Y on the same 16-block cycle. p runs 0 to 2: 0
        // to 1 forwards, 1 to 2 back. At y = 68, p is 0.5; at y = 76, p is 1.5, which folds to the
        // same tint.
        float p = (Mth.positiveModulo(y - FROM_Y, 2 * RUN)) / (float) RUN;
        // Scales to stop indexes 0 to 19. At y = 68, at is 9.5, halfway between stops 9 and 10.
        float at = (p <= 1f ? p : 2f - p) * (GRADIENT.length - 1);
        // When at is exactly 19 (y = 72), i is held at 18 with t = 1. That gives the last stop
        // without reading past the array.
        int i = Math.min((int) at, GRADIENT.length - 2);
        return lerp(GRADIENT[i], GRADIENT[i + 1], at - i);
    }

    private static int lerp(int a, int b, float t) {
        int r = Math.round(Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF));
        int g = Math.round(Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF));
        int bl = Math.round(Mth.lerp(t, a & 0xFF, b & 0xFF));
        // Alpha is forced to full, since the stops carry only RGB.
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }
}
