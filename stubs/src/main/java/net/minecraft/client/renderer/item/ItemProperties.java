/** Stand-in for Minecraft's ItemProperties: item model properties registered per item and id. */
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static void register(Item item, ResourceLocation id, ClampedItemPropertyFunction function) { PROPERTIES.computeIfAbsent(item, k -> new HashMap<>()).put(id, function); }

    /**
     * Ignores generic all-item properties, which Minecraft checks first.
     */
    public static ClampedItemPropertyFunction getProperty(Item item, ResourceLocation id) { return PROPERTIES.getOrDefault(item, Map.of()).get(id); }
}
