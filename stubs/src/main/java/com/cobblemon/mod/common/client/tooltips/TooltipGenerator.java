/** Stand-in for Cobblemon's TooltipGenerator: adds lines to an item's tooltip. */
package com.cobblemon.mod.common.client.tooltips;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public abstract class TooltipGenerator {
    public List<Component> generateAdditionalTooltip(ItemStack stack, List<Component> lines) { return null; }
}
