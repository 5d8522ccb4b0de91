/** Stand-in for Minecraft's LootTable: pools rolled into item stacks, then passed through the table's functions. */
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(null, Optional.empty(), List.of(), List.of());
    private final LootContextParamSet paramSet;
    public final Optional<ResourceLocation> randomSequence;
    public final List<LootPool> pools;
    public final List<LootItemFunction> functions;
    private ResourceLocation lootTableId;

    public LootTable(LootContextParamSet paramSet, Optional<ResourceLocation> randomSequence, List<LootPool> pools, List<LootItemFunction> functions) {
        this.paramSet = paramSet; this.randomSequence = randomSequence; this.pools = pools; this.functions = functions;
    }

    public LootContextParamSet getParamSet() { return paramSet; }
    public void setLootTableId(ResourceLocation id) { lootTableId = id; }
    public ResourceLocation getLootTableId() { return lootTableId; }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        LootContext context = new LootContext(params, params.getLevel().getRandom());
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (LootPool pool : pools) pool.addRandomItems(stack -> {
            for (LootItemFunction f : functions) stack = f.apply(stack, context);
            out.add(stack);
        }, context);
        return out;
    }
}
