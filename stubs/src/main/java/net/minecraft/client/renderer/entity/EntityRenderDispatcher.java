/** Stand-in for Minecraft's EntityRenderDispatcher: renderers by entity type, the camera orientation and shadow flag; renders through the registered renderer. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    public Camera camera;
    private boolean renderShadow = true;

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) { return (EntityRenderer<? super T>) renderers.get(entity.getType()); }

    public Quaternionf cameraOrientation() { return camera != null ? camera.rotation() : new Quaternionf(); }

    public double distanceToSqr(Entity entity) { return camera == null ? 0 : camera.getPosition().distanceToSqr(entity.position()); }

    public void setRenderShadow(boolean renderShadow) { this.renderShadow = renderShadow; }

    public boolean shouldRenderShadow() { return renderShadow; }

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        return renderer != null && renderer.shouldRender(entity, frustum, camX, camY, camZ);
    }

    /**
     * Light is always full brightness, unlike Minecraft, which reads the block and sky light at
     * the entity.
     */
    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) { return LightTexture.FULL_BRIGHT; }

    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        pose.pushPose();
        pose.translate(x, y, z);
        // Only the renderer's own render runs here, with no shadow, fire or hitbox drawn as in
        // Minecraft.
        renderer.render(entity, yaw, partialTick, pose, buffers, light);
        pose.popPose();
    }
}
