package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.ride.UltraNoBuilding;

import net.minecraft.world.InteractionResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Companion to {@link UltraNoPlacingMixin}: using an item on a block goes through
 * {@code ItemStack.useOn} rather than {@code BlockItem.place}. Where building is forbidden the use
 * passes without effect.
 */
@Mixin(net.minecraft.world.item.ItemStack.class)
public class UltraNoUseOnMixin {
    /**
     * PASS at HEAD means the item's own useOn never runs. This applies to every item, not only
     * block items, and the player may be null.
     */
    @Inject(method = "useOn", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$noUltraUseOn(
            net.minecraft.world.item.context.UseOnContext context,
            CallbackInfoReturnable<InteractionResult> cir
    ) {
        if (UltraNoBuilding.blocks(context.getPlayer(), context.getLevel())) {
            cir.setReturnValue(InteractionResult.PASS);
        }
    }
}
