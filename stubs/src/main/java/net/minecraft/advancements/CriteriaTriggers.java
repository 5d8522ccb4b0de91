/** Stand-in for Minecraft's CriteriaTriggers: the vanilla triggers the mod's advancement data names, registered by id. */
package net.minecraft.advancements;

import net.minecraft.advancements.critereon.ChangeDimensionTrigger;
import net.minecraft.advancements.critereon.PlayerTrigger;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only TICK and CHANGED_DIMENSION are registered, unlike Minecraft, which registers every vanilla
 * trigger.
 */
public final class CriteriaTriggers {
    public static final PlayerTrigger TICK = register("tick", new PlayerTrigger());
    public static final ChangeDimensionTrigger CHANGED_DIMENSION = register("changed_dimension", new ChangeDimensionTrigger());

    private CriteriaTriggers() {}

    private static <T extends CriterionTrigger<?>> T register(String name, T trigger) {
        return Registry.register(BuiltInRegistries.TRIGGER_TYPES, ResourceLocation.withDefaultNamespace(name), trigger);
    }
}
