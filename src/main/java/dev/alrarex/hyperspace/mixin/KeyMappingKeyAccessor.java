/*
 * Exposes class_304's private key field so KeyMappingMixin can read each move mapping's bound
 * physical key.
 */
package dev.alrarex.hyperspace.mixin;

import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_304.class)
public interface KeyMappingKeyAccessor {
    /**
     * Mixin generates this getter for the field named "key".
     */
    @Accessor("key")
    class_3675.class_306 hyperspace_wormholes$key();
}
