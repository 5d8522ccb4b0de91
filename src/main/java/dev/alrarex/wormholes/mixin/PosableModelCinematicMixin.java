/*
 * Hooks the end of Cobblemon's model animation step so that Cinematics can see each entity model
 * in its fully animated state. PosableModelModePoseMixin hooks the same method for the entity-less
 * case.
 */
package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;

import dev.alrarex.wormholes.client.cinematic.Cinematics;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds every animated entity model to {@link Cinematics#trackModel} after its animations are
 * applied. Models rendered without an entity are skipped.
 */
@Mixin(value = PosableModel.class, remap = false)
public abstract class PosableModelCinematicMixin {

    /**
     * At TAIL, the parts passed on already hold the rotations that applyAnimations set for this
     * frame.
     */
    @Inject(method = "applyAnimations", at = @At("TAIL"))
    private void hyperspace_wormholes$trackUltraBurstDome(Entity entity, PosableState state, float limbSwing,
                                                          float limbSwingAmount, float ageInTicks,
                                                          float headYaw, float headPitch, CallbackInfo ci) {
        // A null entity means the model is drawn outside the world, and Cinematics#trackModel
        // needs an entity to key on.
        if (entity != null) {
            Cinematics.trackModel(entity, (PosableModel) (Object) this, state);
        }
    }
}
