/** Stand-in for Minecraft's Fluid: a fluid kind (tags come from BuiltInRegistries.FLUID) and its default state. */
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public class Fluid {
    private final FluidState defaultState;

    public Fluid(boolean source) { this.defaultState = new FluidState(this, source); }

    public FluidState defaultFluidState() { return defaultState; }
    public boolean is(TagKey<Fluid> tag) { return BuiltInRegistries.FLUID.wrapAsHolder(this).is(tag); }
}
