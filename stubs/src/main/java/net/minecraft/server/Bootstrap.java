/** Stand-in for Minecraft's Bootstrap: registers the vanilla content the stand-ins declare (blocks, items, data components, advancement triggers, the density function and placement modifier types the data names), once. */
package net.minecraft.server;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.placement.HeightmapPlacement;

public final class Bootstrap {
    private Bootstrap() {}

    public static void bootStrap() {
        // Has no guard flag, so each call reruns both bootstrap registrations, while Minecraft's
        // returns at once after its first call.
        Blocks.AIR.getClass();
        Items.AIR.getClass();
        DataComponents.CUSTOM_NAME.getClass();
        CriteriaTriggers.TICK.getClass();
        DensityFunctions.bootstrap(BuiltInRegistries.DENSITY_FUNCTION_TYPE);
        HeightmapPlacement.bootstrap(BuiltInRegistries.PLACEMENT_MODIFIER_TYPE);
    }
}
