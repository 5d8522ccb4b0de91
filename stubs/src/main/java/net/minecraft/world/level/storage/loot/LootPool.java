/** Stand-in for Minecraft's LootPool: rolls times, draws one of its entries when its conditions pass. */
package net.minecraft.world.level.storage.loot;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class LootPool {
    private final List<ItemStack> entries;
    private final int rolls;
    private final List<LootItemCondition> conditions;

    public LootPool(List<ItemStack> entries, int rolls, List<LootItemCondition> conditions) { this.entries = entries; this.rolls = rolls; this.conditions = conditions; }

    public void addRandomItems(Consumer<ItemStack> out, LootContext context) {
        if (entries.isEmpty() || !conditions.stream().allMatch(c -> c.test(context))) return;
        for (int i = 0; i < rolls; i++) out.accept(entries.get(context.getRandom().nextInt(entries.size())).copy());
    }
}
