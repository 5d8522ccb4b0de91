/*
 * Registers the mod's items and its creative tab through deferred registers under the
 * hyperspace_wormholes namespace. Each item supplier is queued by the static initialisers when the
 * class loads. The supplier itself runs later, when the registry builds the item. register(modBus)
 * queues the tab and then attaches both registers to the mod bus, so nothing here exists until it
 * is called.
 */
package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.pokemon.helditem.CobblemonHeldItemManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModItems {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("hyperspace_wormholes");
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "hyperspace_wormholes");

    public static final DeferredItem<Item> DISTORTION_SPLICER =
            register("distortion_splicer", () -> new DistortionSplicer(new Item.Properties()));

    public static final DeferredItem<DonutItem> DONUT =
            register("donut", DonutItem::new);

    public static final DeferredItem<Item> HOOPA_PORTAL =
            register("hoopa_portal", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> HOOPA_PORTAL_CLOSED =
            register("hoopa_portal_closed", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> HOOPA_THROWN_RING =
            register("hoopa_thrown_ring", () -> new Item(new Item.Properties().stacksTo(1)));

    /** The hyperspace berries, keyed by the boost type each one gives (DonutBoosts.TYPES). */
    public static final Map<String, Item> HYPERSPACE_BERRIES = new LinkedHashMap<>();

    // One hyperspace berry for each berry in DonutBoosts.BERRY_TYPES, in DonutBoosts.TYPES order.
    static {
        // Outer loop over boss types, inner loop over every berry, so the berries are registered
        // grouped by type in DonutBoosts.TYPES order. For example, a key like cobblemon:oran_berry
        // gives the path oran_berry, the item hyperspace_oran_berry and the held-item name
        // oranberry.
        for (String type : DonutBoosts.TYPES) {
            for (Map.Entry<String, String> berry : DonutBoosts.BERRY_TYPES.entrySet()) {
                if (!berry.getValue().equals(type)) continue;
                String path = ResourceLocation.parse(berry.getKey()).getPath();
                register("hyperspace_" + path, () -> {
                    Item item = new Item(new Item.Properties().rarity(Rarity.UNCOMMON));
                    // The map is filled only when the registry runs this supplier, so it stays
                    // empty until items are registered. If two berries share a type, the later one
                    // replaces the earlier in the map and in the tab.
                    HYPERSPACE_BERRIES.put(type, item);
                    // Lets Cobblemon treat it as a held item under the berry's name without underscores.
                    CobblemonHeldItemManager.INSTANCE.registerRemap(item, path.replace("_", ""));
                    return item;
                });
            }
        }
    }

    public static final ResourceKey<CreativeModeTab> TAB =
            ResourceKey.create(Registries.CREATIVE_MODE_TAB, Hyperspace.id("hyperspace"));

    public static void register(IEventBus modBus) {
        // The tab's displayItems lambda reads HYPERSPACE_BERRIES when the tab is filled, which is
        // after the item suppliers have run.
        TABS.register(TAB.location().getPath(), () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.hyperspace_wormholes.hyperspace"))
                .icon(() -> new ItemStack(DISTORTION_SPLICER.get()))
                .displayItems((params, output) -> {
                    output.accept(DISTORTION_SPLICER);
                    output.accept(DONUT);
                    for (Item berry : HYPERSPACE_BERRIES.values()) output.accept(berry);
                })
                .build());

        // All items must already be queued here; the static fields have queued them, because the
        // class is loaded before this method runs.
        ITEMS.register(modBus);
        TABS.register(modBus);
    }

    private static <T extends Item> DeferredItem<T> register(String name,
            Supplier<T> item) {
        return ITEMS.register(name, item);
    }
}
