/** Stand-in for Minecraft's Fluids: the vanilla fluids, registered with their fluid tags. */
package net.minecraft.world.level.material;

import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;

/**
 * No flowing water or lava is registered, unlike Minecraft, which registers them alongside these
 * three.
 */
public class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(false));
    public static final Fluid WATER = register("water", new Fluid(true));
    public static final Fluid LAVA = register("lava", new Fluid(true));

    static {
        BuiltInRegistries.FLUID.bindTags(Map.of(FluidTags.WATER, List.of(BuiltInRegistries.FLUID.wrapAsHolder(WATER)), FluidTags.LAVA, List.of(BuiltInRegistries.FLUID.wrapAsHolder(LAVA))));
    }

    private static Fluid register(String id, Fluid fluid) { return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(id), fluid); }
}
