/** Stand-in for Minecraft's LootItem: a pool entry (type minecraft:item) giving one of an item, passed through its functions; drawn by weight when its conditions pass. */
package net.minecraft.world.level.storage.loot.entries;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctions;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public record LootItem(Item item, int weight, List<LootItemCondition> conditions, List<LootItemFunction> functions) {
    /**
     * weight is used as given. Minecraft also reads a quality that, scaled by luck, adjusts the
     * weight; this codec does not read it.
     */
    public static final MapCodec<LootItem> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("name").forGetter(LootItem::item),
            Codec.INT.optionalFieldOf("weight", 1).forGetter(LootItem::weight),
            LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("conditions", List.of()).forGetter(LootItem::conditions),
            LootItemFunctions.TYPED_CODEC.listOf().optionalFieldOf("functions", List.of()).forGetter(LootItem::functions)
    ).apply(i, LootItem::new));

    public boolean canRun(LootContext context) { return conditions.stream().allMatch(c -> c.test(context)); }

    public ItemStack createItemStack(LootContext context) {
        ItemStack stack = new ItemStack(item);
        for (LootItemFunction f : functions) stack = f.apply(stack, context);
        return stack;
    }
}
