/** Stand-in for Minecraft's FunctionReference: applies the item modifier registered under a key. */
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

public record FunctionReference(ResourceKey<LootItemFunction> name) implements LootItemFunction {
    public static LootItemFunction.Builder functionReference(ResourceKey<LootItemFunction> key) { return () -> new FunctionReference(key); }

    /**
     * This gives null, where Minecraft returns its reference function type.
     */
    @Override public LootItemFunctionType<FunctionReference> getType() { return null; }

    @Override public ItemStack apply(ItemStack stack, LootContext context) {
        LootItemFunction function = context.getLevel().registryAccess().registryOrThrow(Registries.ITEM_MODIFIER).get(name);
        return function == null ? stack : function.apply(stack, context);
    }
}
