/*
 * Gives entity-less model renders a pose taken from ModePoses. It runs after their own animations,
 * so the ModePoses pose overrides those animations.
 */
package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;

import dev.alrarex.wormholes.client.render.ModePoses;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the mode pose from {@link ModePoses} to models rendered without an entity
 * (entity == null).
 */
@Mixin(value = PosableModel.class, remap = false)
public abstract class PosableModelModePoseMixin {

    /**
     * At TAIL, ModePoses sees the state after applyAnimations has run and can overwrite what it
     * set.
     */
    @Inject(method = "applyAnimations", at = @At("TAIL"))
    private void hyperspace_wormholes$holdModePose(Entity entity, PosableState state, float limbSwing,
                                                   float limbSwingAmount, float ageInTicks, float headYaw,
                                                   float headPitch, CallbackInfo ci) {
        // Models tied to a world entity are left alone. PosableModelCinematicMixin handles those
        // in the same method.
        if (entity == null) {
            ModePoses.apply((PosableModel) (Object) this, state);
        }
    }
}
