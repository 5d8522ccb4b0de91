/*
 * Stops bucket items from being used when UltraNoBuilding reports that building is blocked for
 * that player in that level. The bucket's normal use logic does not run in that case.
 */
package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.ride.UltraNoBuilding;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Buckets can't be used where {@link UltraNoBuilding} blocks building. */
@Mixin(BucketItem.class)
public class UltraNoBucketsMixin {

    /**
     * Hooking at HEAD and cancelling means none of BucketItem.use runs, so no fluid is picked up
     * or placed.
     */
    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$noUltraBuckets(Level level, Player player, InteractionHand hand,
                                                     CallbackInfoReturnable<InteractionResultHolder<ItemStack>> cir) {
        if (UltraNoBuilding.blocks(player, level)) {
            // The failed result hands back the stack already in the hand, so the caller keeps the
            // same bucket.
            cir.setReturnValue(InteractionResultHolder.fail(player.getItemInHand(hand)));
        }
    }
}
