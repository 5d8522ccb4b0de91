/** Stand-in for Cobblemon's CobblemonItemComponents: the item data components the mod reads and sets. */
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.item.components.IngredientComponent;
import net.minecraft.core.component.DataComponentType;

public final class CobblemonItemComponents {
    public static final CobblemonItemComponents INSTANCE = new CobblemonItemComponents();
    /**
     * The component is built with no codec, so in this stub it is not written out when the item is
     * saved.
     */
    public static final DataComponentType<IngredientComponent> INGREDIENT = DataComponentType.<IngredientComponent>builder().build();

    private CobblemonItemComponents() {
    }
}
