/** Stand-in for Minecraft's DamageSources: makers of the vanilla damage sources. */
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;

public class DamageSources {
    private final DamageSource magic = new DamageSource(Holder.direct(new DamageType("magic")), null, null);

    /**
     * The registries are ignored here, and magic has its own direct type; Minecraft looks every
     * damage type up in the given registries.
     */
    public DamageSources(RegistryAccess registries) {}

    public DamageSource magic() { return magic; }
}
