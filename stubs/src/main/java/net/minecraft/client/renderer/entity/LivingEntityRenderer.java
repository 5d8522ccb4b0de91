/** Stand-in for Minecraft's LivingEntityRenderer: the renderer of living entities with a model; a render turns the pose to the body's facing, and the model draws nothing. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
    protected M model;

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    @Override
    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        float bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        // The stand-in entity has no scale attribute, so every entity is drawn at scale 1.
        setupRotations(entity, pose, entity.tickCount + partialTick, bodyRot, partialTick, 1.0F);
        // The pose is popped without the model or its layers being drawn, unlike Minecraft, which
        // renders them here.
        pose.popPose();
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }

    protected void setupRotations(T entity, PoseStack poseStack, float bob, float yBodyRot, float partialTick, float scale) {
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yBodyRot));
    }
}
