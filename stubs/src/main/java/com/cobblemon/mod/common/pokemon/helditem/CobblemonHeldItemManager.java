/** Stand-in for Cobblemon's CobblemonHeldItemManager: which Showdown item an item counts as when held. */
package com.cobblemon.mod.common.pokemon.helditem;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class CobblemonHeldItemManager {
    public static final CobblemonHeldItemManager INSTANCE = new CobblemonHeldItemManager();
    private final Map<Item, String> remaps = new HashMap<>();

    private CobblemonHeldItemManager() {
    }

    public void registerRemap(Item item, String showdownId) {
        remaps.put(item, showdownId);
    }

    /** The Showdown id of a held stack: its remap, else its item path without underscores. */
    public String showdownId(ItemStack stack) {
        if (stack.isEmpty()) return null;
        String remapped = remaps.get(stack.getItem());
        return remapped != null ? remapped : BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().replace("_", "");
    }
}
