/** Stand-in for Minecraft's CopyComponentsFunction: copies the named components of the broken block's block entity onto the stack. */
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public record CopyComponentsFunction(Source source, List<DataComponentType<?>> include) implements LootItemFunction {
    /**
     * With no include list nothing is copied, and exclude is not read. Minecraft copies every
     * component when include is absent, minus those named in exclude.
     */
    public static final MapCodec<CopyComponentsFunction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Source.CODEC.fieldOf("source").forGetter(CopyComponentsFunction::source),
            BuiltInRegistries.DATA_COMPONENT_TYPE.byNameCodec().listOf().optionalFieldOf("include", List.of()).forGetter(CopyComponentsFunction::include)
    ).apply(i, CopyComponentsFunction::new));

    /** Where the components come from; only the block entity here. */
    public enum Source {
        BLOCK_ENTITY;

        static final Codec<Source> CODEC = Codec.STRING.comapFlatMap(
                s -> s.equals("block_entity") ? DataResult.success(BLOCK_ENTITY) : DataResult.error(() -> "Unknown source " + s), s -> "block_entity");
    }

    @Override public LootItemFunctionType<CopyComponentsFunction> getType() { return LootItemFunctions.COPY_COMPONENTS; }

    @Override public ItemStack apply(ItemStack stack, LootContext context) {
        BlockEntity blockEntity = context.getParamOrNull(LootContextParams.BLOCK_ENTITY);
        if (blockEntity == null) return stack;
        DataComponentMap components = blockEntity.collectComponents();
        for (DataComponentType<?> type : include) copy(type, components, stack);
        return stack;
    }

    private static <T> void copy(DataComponentType<T> type, DataComponentMap from, ItemStack to) {
        T value = from.get(type);
        if (value != null) to.set(type, value);
    }
}
