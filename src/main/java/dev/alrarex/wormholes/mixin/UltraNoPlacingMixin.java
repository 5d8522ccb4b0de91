/*
 * Stops block placement from a BlockItem before vanilla placement logic runs, leaving the decision
 * to UltraNoBuilding.blocks, which is given the placing player and the level from the context.
 */
package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.ride.UltraNoBuilding;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Placing a block from a {@link BlockItem} fails wherever {@link UltraNoBuilding} forbids building.
 */
@Mixin(BlockItem.class)
public class UltraNoPlacingMixin {
    /**
     * HEAD and cancellable, so setting a return value skips all of vanilla placement and nothing
     * is placed in the world.
     */
    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$noUltraPlacing(
            BlockPlaceContext context,
            CallbackInfoReturnable<InteractionResult> cir
    ) {
        if (UltraNoBuilding.blocks(context.getPlayer(), context.getLevel())) {
            // FAIL, unlike the PASS that the useOn hook returns, marks the placement attempt
            // itself as failed.
            cir.setReturnValue(InteractionResult.FAIL);
        }
    }
}
