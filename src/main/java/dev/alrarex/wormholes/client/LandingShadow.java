package dev.alrarex.wormholes.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.ride.UltraZones;
import dev.alrarex.wormholes.ride.WildsShadows;
import dev.alrarex.wormholes.world.Zone;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * The shadow under the fliers in the Wilds. It is laid on the zone's landing spot rather than
 * under the entity's feet, so it shows where the flier will come down.
 */
public final class LandingShadow {

    /** Minecraft's own shadow texture. */
    private static final RenderType SHADOW = RenderType.entityShadow(
            ResourceLocation.withDefaultNamespace("textures/misc/shadow.png"));

    /** Height over which the shadow fades; below it, it shrinks and darkens as the flier nears. */
    private static final double FADE_HEIGHT = 48;

    private LandingShadow() {
    }

    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Only in the Wilds cliff dimension, and only once its zone has a landing spot.
        if (mc.level == null || mc.level.dimension() != Wormholes.WILDS_CLIFF) return;
        Zone zone = UltraZones.of(mc.level);
        if (zone == null || zone.spot() == null) return;
        Entity flier = null;
        // The first flying shadow found is the only one drawn.
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (WildsShadows.isFlyingShadow(entity)) { flier = entity; break; }
        }
        if (flier == null) return;

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 spot = zone.standOn(zone.spot());
        // Interpolated height, so the shadow doesn't stutter between ticks.
        double height = Math.max(0, Mth.lerp(partialTick, flier.yOld, flier.getY()) - spot.y);
        // Example values for near, alpha and the radius factor: at height 0 they are 1, 0.75 and
        // 1.0. At 24 they are 0.5, 0.525 and 1.2. At 48 or more they are 0, 0.3 and 1.4.
        float near = (float) Mth.clamp(1 - height / FADE_HEIGHT, 0.0, 1.0);
        float alpha = 0.3F + 0.45F * near;
        // Narrower as it nears, and never thinner than the flier above it.
        float radius = Math.max(0.9F, flier.getBbWidth() * 0.9F) * (1.4F - 0.4F * near);

        Vec3 cam = event.getCamera().getPosition();
        // Vertices are given relative to the camera, since the pose comes from a new,
        // untransformed stack.
        float x = (float) (spot.x - cam.x);
        // Just above the ground, against z-fighting.
        float y = (float) (spot.y - cam.y + 0.01);
        float z = (float) (spot.z - cam.z);

        PoseStack.Pose pose = new PoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer buffer = buffers.getBuffer(SHADOW);
        // One flat quad around the spot, with UVs covering the whole texture.
        corner(buffer, pose, x - radius, y, z - radius, 0, 0, alpha);
        corner(buffer, pose, x - radius, y, z + radius, 0, 1, alpha);
        corner(buffer, pose, x + radius, y, z + radius, 1, 1, alpha);
        corner(buffer, pose, x + radius, y, z - radius, 1, 0, alpha);
        // Flushed now, so the shadow is drawn in this stage.
        buffers.endBatch(SHADOW);
    }

    private static void corner(VertexConsumer buffer, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, float alpha) {
        // Full-bright packed light, so the shadow's darkness comes only from its alpha. The normal
        // points up.
        buffer.addVertex(pose, x, y, z).setColor(1, 1, 1, alpha).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(pose, 0, 1, 0);
    }
}
