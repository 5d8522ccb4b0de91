/*
 * Registers Cobblemon posable models with SolgaleoSeats as they are resolved. The wrapper around
 * the initializeLocatorAccess call in getPoser lets that call run, then hands the model to
 * SolgaleoSeats.add together with the resolver's name as a string.
 */
package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.client.render.VaryingRenderableResolver;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.alrarex.wormholes.client.SolgaleoSeats;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * remap = false because the target is a Cobblemon class, not a Minecraft one.
 */
@Mixin(value = VaryingRenderableResolver.class, remap = false)
public abstract class VaryingRenderableResolverMixin {

    /**
     * require = 0 lets the game load without this hook if getPoser has no such call.
     */
    @WrapOperation(
            method = "getPoser",
            require = 0,
            at = @At(value = "INVOKE", target = "Lcom/cobblemon/mod/common/client/render/models/blockbench/PosableModel;initializeLocatorAccess()V")
    )
    private void hyperspace_wormholes$solgaleoSeats(PosableModel instance, Operation<Void> original) {
        // Locator access is set up before add runs, so add receives an initialized model.
        original.call(instance);
        SolgaleoSeats.add(((VaryingRenderableResolver) (Object) this).getName().toString(), instance);
    }
}
