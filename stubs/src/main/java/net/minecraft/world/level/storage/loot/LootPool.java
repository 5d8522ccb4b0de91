/** Stand-in for Minecraft's LootPool: when its conditions pass, rolls times, draws one entry by weight among those whose conditions pass, passed through the pool's functions. */
package net.minecraft.world.level.storage.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctions;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class LootPool {
    private static final ResourceLocation ITEM = ResourceLocation.withDefaultNamespace("item");
    /** An entry as data gives it: "type" names its kind, here only minecraft:item. */
    private static final Codec<LootItem> ENTRY_CODEC = ResourceLocation.CODEC.dispatch("type", e -> ITEM, type -> type.equals(ITEM) ? LootItem.CODEC : null);
    public static final Codec<LootPool> CODEC = RecordCodecBuilder.create(i -> i.group(
            ENTRY_CODEC.listOf().fieldOf("entries").forGetter(p -> p.entries),
            Codec.INT.fieldOf("rolls").forGetter(p -> p.rolls),
            LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("conditions", List.of()).forGetter(p -> p.conditions),
            LootItemFunctions.TYPED_CODEC.listOf().optionalFieldOf("functions", List.of()).forGetter(p -> p.functions)
    ).apply(i, LootPool::new));

    private final List<LootItem> entries;
    /**
     * rolls is a plain int here, while Minecraft reads a number provider for it and also reads
     * bonus_rolls. So a range or distribution given as rolls fails to parse, and bonus_rolls is
     * never applied.
     */
    private final int rolls;
    private final List<LootItemCondition> conditions;
    private final List<LootItemFunction> functions;

    public LootPool(List<LootItem> entries, int rolls, List<LootItemCondition> conditions, List<LootItemFunction> functions) {
        this.entries = entries; this.rolls = rolls; this.conditions = conditions; this.functions = functions;
    }

    public void addRandomItems(Consumer<ItemStack> out, LootContext context) {
        if (!conditions.stream().allMatch(c -> c.test(context))) return;
        for (int i = 0; i < rolls; i++) {
            List<LootItem> open = entries.stream().filter(e -> e.weight() > 0 && e.canRun(context)).toList();
            int total = open.stream().mapToInt(LootItem::weight).sum();
            if (total == 0) continue;
            int pick = context.getRandom().nextInt(total);
            for (LootItem entry : open) {
                pick -= entry.weight();
                if (pick >= 0) continue;
                ItemStack stack = entry.createItemStack(context);
                for (LootItemFunction f : functions) stack = f.apply(stack, context);
                out.accept(stack);
                break;
            }
        }
    }
}
