package dev.alrarex.wormholes.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Flying shadows pitch with their look direction: after vanilla's rotations the render pose is
 *  tilted around the middle of the body by the interpolated pitch. */
@Mixin(LivingEntityRenderer.class)
public abstract class WildsSwoopTiltMixin {
    /**
     * Runs at TAIL, so the tilt is applied after vanilla's body rotation.
     */
    @Inject(method = "setupRotations", at = @At("TAIL"))
    private void hyperspace_wormholes$swoopTilt(
            LivingEntity entity, PoseStack poseStack, float bob, float yBodyRot, float partialTick, float scale, CallbackInfo ci
    ) {
        if (!dev.alrarex.wormholes.ride.WildsShadows.isFlyingShadow(entity)) return;
        float xRot = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        // A pitch of zero would leave the pose unchanged, so it is skipped.
        if (xRot == 0f) return;
        // For example, height 2.0 at scale 0.5 gives 2.0. Scale is floored at 0.01 so a zero scale
        // cannot divide by zero.
        float middle = entity.getBbHeight() / 2f / Math.max(scale, 0.01f);
        // Translating up, rotating and translating back pivots the tilt on the middle of the body
        // instead of the feet.
        poseStack.translate(0f, middle, 0f);
        poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-xRot));
        poseStack.translate(0f, -middle, 0f);
    }
}
