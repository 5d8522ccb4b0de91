/** Stand-in for Minecraft's BiomeColors: biome tints need the client's colour maps, so a plain default foliage colour is returned. */
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class BiomeColors {
    /**
     * Fixed colour; Minecraft blends nearby biomes' colours.
     */
    public static int getAverageFoliageColor(BlockAndTintGetter level, BlockPos pos) { return 0x48B518; }
}
