/** Stand-in for Minecraft's LootTable: pools rolled into item stacks, then passed through the table's functions. */
package net.minecraft.world.level.storage.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctions;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(null, Optional.empty(), List.of(), List.of());
    /** A table as data gives it: "type" names its parameter set, then its pools, functions and random sequence. */
    public static final Codec<LootTable> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            LootContextParamSets.CODEC.optionalFieldOf("type", null).forGetter(LootTable::getParamSet),
            ResourceLocation.CODEC.optionalFieldOf("random_sequence").forGetter(t -> t.randomSequence),
            LootPool.CODEC.listOf().optionalFieldOf("pools", List.of()).forGetter(t -> t.pools),
            LootItemFunctions.TYPED_CODEC.listOf().optionalFieldOf("functions", List.of()).forGetter(t -> t.functions)
    ).apply(i, LootTable::new));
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
        // This always draws from the level's random source and ignores randomSequence. Minecraft
        // uses the named random sequence when one is set.
        LootContext context = new LootContext(params, params.getLevel().getRandom());
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        // Each stack is added as it comes. Minecraft first splits stacks larger than their maximum
        // size.
        for (LootPool pool : pools) pool.addRandomItems(stack -> {
            for (LootItemFunction f : functions) stack = f.apply(stack, context);
            out.add(stack);
        }, context);
        return out;
    }
}
