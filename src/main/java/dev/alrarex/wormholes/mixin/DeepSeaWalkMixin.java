package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.ride.UltraWarpRules;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Walks the player along the seabed instead of floating them up out of it, by making an underwater player
 * unaffected by fluids.
 */
@Mixin(Player.class)
public abstract class DeepSeaWalkMixin {

    /**
     * Returning false at HEAD takes fluid movement away from such players, so they stay down on
     * the seabed. Everyone else gets vanilla's answer.
     */
    @Inject(method = "isAffectedByFluids", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$walkTheSeaFloor(CallbackInfoReturnable<Boolean> cir) {
        if (UltraWarpRules.isUnderwater((Player) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
