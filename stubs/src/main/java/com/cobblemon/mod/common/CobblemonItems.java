/** Stand-in for Cobblemon's CobblemonItems: the Cobblemon items the mod and its data name, registered under their ids. */
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class CobblemonItems {
    public static final CobblemonItems INSTANCE = new CobblemonItems();
    public static final TagKey<Item> TYPE_GEMS = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("cobblemon", "type_gems"));

    static {
        // Every item registered here is a plain Item with default properties, unlike Cobblemon,
        // where berries, candies, mint leaves and Poké Balls have their own item classes and
        // behaviour.
        for (String name : ("cheri chesto pecha rawst aspear oran persim lum sitrus pomeg kelpsy qualot hondew grepa tamato occa passho wacan"
                + " rindo yache chople kebia shuca coba payapa tanga charti kasib haban colbur babiri chilan roseli").split(" ")) register(name + "_berry");
        for (String size : List.of("xs", "s", "m", "l", "xl")) register("exp_candy_" + size);
        for (String colour : List.of("red", "blue", "cyan", "pink", "green", "white")) register(colour + "_mint_leaf");
        for (String name : ("silk_scarf charcoal_stick mystic_water miracle_seed magnet never_melt_ice black_belt poison_barb soft_sand"
                + " sharp_beak twisted_spoon silver_powder hard_stone spell_tag dragon_fang black_glasses metal_coat fairy_feather"
                + " poke_ball").split(" ")) register(name);
        List<Holder<Item>> gems = new ArrayList<>();
        for (ElementalType type : ElementalTypes.all()) gems.add(BuiltInRegistries.ITEM.wrapAsHolder(register(type.getShowdownId() + "_gem")));
        // The type_gems tag is bound in code to the gems just registered, rather than loaded from
        // a data pack tag as in Cobblemon.
        BuiltInRegistries.ITEM.bindTags(Map.of(TYPE_GEMS, gems));
    }

    private CobblemonItems() {
    }

    private static Item register(String path) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("cobblemon", path), new Item(new Item.Properties()));
    }
}
