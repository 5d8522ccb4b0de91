/*
 * A donut item whose look, glint and name all come from the ingredient ids that DonutBoosts.ids
 * reads off the stack. The static helpers turn those ids into a berry ranking, an icing index, a
 * sprinkle colour and an enchanted flag. isFoil and getName build on the same helpers, and the
 * tooltip is left entirely to DonutBoosts.addLore. withBerry is the way to make a donut stack
 * whose ingredient component holds a single berry id.
 */
package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.CobblemonItemComponents;
import com.cobblemon.mod.common.item.components.IngredientComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A donut whose baked-in ingredients decide its icing, sprinkles, glint,
 * name and stars.
 */
public class DonutItem extends Item {
    /** Icing names; the index of the dominant flavour is the icing value. */
    public static final List<String> ICINGS = List.of(
            "plain",
            "orangey", "pink", "lime", "green", "violet", "blue", "skyblue", "aqua", "deep_blue",
            "inverted_orangey", "inverted_pink", "inverted_lime", "inverted_green", "inverted_violet",
            "inverted_blue", "inverted_skyblue", "inverted_aqua", "inverted_deep_blue",
            "meringue", "curry", "jam", "chocolate", "cream", "rainbow");

    /** Ingredients that give sprinkles; the first one found decides the colour. */
    public static final List<String> SPRINKLE_ORDER = List.of(
            "minecraft:diamond", "minecraft:emerald", "minecraft:gold_ingot",
            "minecraft:iron_ingot", "minecraft:copper_ingot");

    /**
     * Sprinkle colours are packed 0xRRGGBB ints. Every id in SPRINKLE_ORDER has an entry here, so
     * the lookup in sprinkles never unboxes a missing value. Map.of has no iteration order, which
     * is why priority lives in the separate list.
     */
    public static final Map<String, Integer> SPRINKLES = Map.of(
            "minecraft:diamond", 0x4AEDD9, "minecraft:emerald", 0x17DD62,
            "minecraft:gold_ingot", 0xFDF55F, "minecraft:iron_ingot", 0xE0E0E0,
            "minecraft:copper_ingot", 0xE77C56);

    public DonutItem() { super(new Properties()); }

    /** The baked-in berries, most frequent first. */
    public static List<ResourceLocation> berries(ItemStack stack) {
        // LinkedHashMap keeps ids in the order they were first seen, and List.sort is stable, so
        // berries with equal counts keep that order. For example, ids [a, b, b, a, c] give a=2,
        // b=2, c=1 and sort to a, b, c.
        Map<String, Integer> counted = new LinkedHashMap<>();
        for (String baked : DonutBoosts.ids(stack)) {
            if (DonutBoosts.isBerry(baked)) counted.merge(baked, 1, Integer::sum);
        }
        List<String> ordered = new ArrayList<>(counted.keySet());
        // The comparator sorts by descending count; counts are bounded by the ingredient list
        // size, so the subtraction cannot overflow.
        ordered.sort((a, b) -> counted.get(b) - counted.get(a));
        return ordered.stream().map(ResourceLocation::parse).toList();
    }

    public static int icing(ItemStack stack) {
        String dominant = DonutBoosts.kind(DonutBoosts.ids(stack));
        // The result is 0 ("plain") both when no flavour dominates and when the flavour is not in
        // ICINGS, because indexOf returns -1 there and Math.max clamps it to 0.
        return dominant == null ? 0 : Math.max(0, ICINGS.indexOf(dominant));
    }

    public static int sprinkles(ItemStack stack) {
        List<String> baked = DonutBoosts.ids(stack);
        // The first metal in SPRINKLE_ORDER wins, so a donut holding both gold and diamond gets
        // the diamond colour 0x4AEDD9.
        for (String metal : SPRINKLE_ORDER) if (baked.contains(metal)) return SPRINKLES.get(metal);
        // -1 is the no-sprinkles result, distinct from every colour in SPRINKLES.
        return -1;
    }

    public static boolean enchanted(ItemStack stack) {
        return DonutBoosts.ids(stack).contains("minecraft:enchanted_golden_apple");
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // An enchanted golden apple among the ingredients forces the glint; otherwise the default
        // item behaviour decides.
        return enchanted(stack) || super.isFoil(stack);
    }

    public static ItemStack withBerry(Item berry, int count) {
        ItemStack stack = new ItemStack(ModItems.DONUT.get(), count);
        // The ingredient component holds only the berry's registry id, so the donut carries
        // exactly one ingredient.
        stack.set(CobblemonItemComponents.INGREDIENT,
                new IngredientComponent(List.of(BuiltInRegistries.ITEM.getKey(berry))));
        return stack;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        DonutBoosts.addLore(stack, tooltip);
    }

    /** The name names the most frequent berry and the flavour, followed by the stars. */
    @Override
    public Component getName(ItemStack stack) {
        List<ResourceLocation> berries = berries(stack);
        String flavour = DonutBoosts.kind(DonutBoosts.ids(stack));
        // The flavoured key is the description id plus "." plus the flavour, with the top berry's
        // translated name as its argument. The plain key is used when there are no berries or no
        // flavour.
        MutableComponent name = !berries.isEmpty() && flavour != null
                ? Component.translatable(getDescriptionId() + "." + flavour,
                        Component.translatable(BuiltInRegistries.ITEM.get(berries.get(0)).getDescriptionId()))
                : Component.translatable(getDescriptionId());
        int stars = DonutBoosts.stars(stack);
        // A positive star count is appended in gold after a space; zero leaves the name bare.
        if (stars > 0) name.append(Component.literal(" " + DonutBoosts.starText(stars)).withStyle(ChatFormatting.GOLD));
        return name;
    }
}
