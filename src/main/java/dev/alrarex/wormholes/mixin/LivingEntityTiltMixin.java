/*
 * Gives RideClient a chance to bank every living entity as it is rendered.
 */
package dev.alrarex.wormholes.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.alrarex.wormholes.client.RideClient;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityTiltMixin {

    @Inject(method = "setupRotations", at = @At("HEAD"))
    private void hyperspace_wormholes$bank(LivingEntity entity, PoseStack poseStack, float bob, float bodyRot,
                                           float partialTick, float scale, CallbackInfo ci) {
        // At HEAD, so whatever RideClient.bank applies to poseStack comes before, and therefore
        // outside, vanilla's own rotations; the partial tick is passed through unchanged.
        RideClient.bank(entity, poseStack, partialTick);
    }
}
