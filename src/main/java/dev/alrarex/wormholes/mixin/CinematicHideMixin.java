package dev.alrarex.wormholes.mixin;

import dev.alrarex.hyperspace.HyperspaceGrey;
import dev.alrarex.hyperspace.OtherPlayersLegendaries;
import dev.alrarex.wormholes.client.cinematic.Cinematics;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips rendering entities that the playing cinematic hides, other players' Hyperspace bosses, and
 * the entities that Hyperspace's colour pass draws after the greyscale world.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class CinematicHideMixin {

    /**
     * Runs at HEAD, so a hidden entity returns false before any normal check. Entities neither
     * hides fall through to vanilla unchanged.
     */
    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$hideForCinematic(Entity entity, Frustum frustum, double x, double y, double z,
                                                       CallbackInfoReturnable<Boolean> cir) {
        if (Cinematics.hides(entity) || OtherPlayersLegendaries.hides(entity) || HyperspaceGrey.hidden(entity)) {
            cir.setReturnValue(false);
        }
    }
}
