/*
 * Casting an item display to this interface exposes an invoker that calls the display's own
 * setItemStack with the given stack.
 */
package dev.alrarex.hyperspace.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Lets callers change the item an existing item display shows — {@code setItemStack} is private. */
@Mixin(Display.ItemDisplay.class)
public interface ItemDisplayAccessor {
    @Invoker("setItemStack")
    void hyperspace_wormholes$setItem(ItemStack stack);
}
