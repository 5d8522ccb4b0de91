package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.client.battlecamera.BattleCamera;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Frustum culling off for battle participants.
 *
 * <p>Battle camera shots can point away from the player's own view, so participants are
 * rendered whenever the entity's own distance check allows it.</p>
 */
@Mixin(EntityRenderer.class)
public abstract class BattleCullingMixin {
    /**
     * The check runs before vanilla. A battler passing its own distance check is drawn without the
     * frustum test. Any other entity falls through to vanilla culling.
     */
    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true, require = 0)
    private void hyperspace_wormholes$battlerNotCulled(Entity entity, Frustum frustum, double camX, double camY,
                                                       double camZ, CallbackInfoReturnable<Boolean> cir) {
        if (BattleCamera.battler(entity)
                && entity.shouldRender(camX, camY, camZ)) {
            cir.setReturnValue(true);
        }
    }
}
