/** Stand-in for Minecraft's LootContextParamSets. */
package net.minecraft.world.level.storage.loot.parameters;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class LootContextParamSets {
    public static final LootContextParamSet CHEST = new LootContextParamSet(Set.of(LootContextParams.ORIGIN));
    /**
     * This set requires no damage source, unlike Minecraft's entity set.
     */
    public static final LootContextParamSet ENTITY = new LootContextParamSet(Set.of(LootContextParams.THIS_ENTITY, LootContextParams.ORIGIN));
    public static final LootContextParamSet BLOCK = new LootContextParamSet(Set.of(LootContextParams.BLOCK_STATE, LootContextParams.ORIGIN, LootContextParams.TOOL));
    /**
     * Only three names are known here; Minecraft names many more sets.
     */
    private static final Map<ResourceLocation, LootContextParamSet> BY_NAME = Map.of(
            ResourceLocation.withDefaultNamespace("chest"), CHEST, ResourceLocation.withDefaultNamespace("entity"), ENTITY,
            ResourceLocation.withDefaultNamespace("block"), BLOCK);
    /** A set by its name, as a loot table's "type" gives it. */
    public static final Codec<LootContextParamSet> CODEC = ResourceLocation.CODEC.comapFlatMap(
            id -> BY_NAME.containsKey(id) ? DataResult.success(BY_NAME.get(id)) : DataResult.error(() -> "No parameter set named " + id),
            set -> BY_NAME.entrySet().stream().filter(e -> e.getValue() == set).findFirst().orElseThrow().getKey());
}
