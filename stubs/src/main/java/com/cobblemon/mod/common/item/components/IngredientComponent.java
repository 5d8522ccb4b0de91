/** Stand-in for Cobblemon's IngredientComponent: the ingredient ids cooked into an item. */
package com.cobblemon.mod.common.item.components;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

public record IngredientComponent(List<ResourceLocation> ingredientIds) {
    public List<ResourceLocation> getIngredientIds() {
        return ingredientIds;
    }
}
