/** Stand-in for Minecraft's Bootstrap: registers the vanilla content the stand-ins declare (blocks, items, data components, advancement triggers), once. */
package net.minecraft.server;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class Bootstrap {
    private Bootstrap() {}

    public static void bootStrap() {
        Blocks.AIR.getClass();
        Items.AIR.getClass();
        DataComponents.CUSTOM_NAME.getClass();
        CriteriaTriggers.TICK.getClass();
    }
}
