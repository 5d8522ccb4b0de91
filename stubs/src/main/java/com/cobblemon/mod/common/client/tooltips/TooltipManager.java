/** Stand-in for Cobblemon's TooltipManager: the registered tooltip generators, run over an item's tooltip. */
package com.cobblemon.mod.common.client.tooltips;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class TooltipManager {
    public static final TooltipManager INSTANCE = new TooltipManager();
    private final List<TooltipGenerator> generators = new ArrayList<>();

    private TooltipManager() {}

    public void registerTooltipGenerator(TooltipGenerator generator) { generators.add(generator); }

    public void generateTooltip(ItemStack stack, List<Component> lines) {
        for (TooltipGenerator generator : generators) {
            List<Component> added = generator.generateAdditionalTooltip(stack, lines);
            if (added != null) lines.addAll(added);
        }
    }
}
