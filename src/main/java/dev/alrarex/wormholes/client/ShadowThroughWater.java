package dev.alrarex.wormholes.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.alrarex.wormholes.ride.UltraZones;
import dev.alrarex.wormholes.ride.WildsShadows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;

/**
 * Draws shadow entities in Ultra zones as faint silhouettes when water lies between them and the camera.
 *
 * Without a shader pack, the terrain depth is saved before water is drawn, and at the end of the frame the shadows
 * are drawn against that depth, then the frame's own depth is put back. With a shader pack, the shadows are drawn
 * over the frame after water, where no blocks stand between them and the camera.
 *
 * Each shadow is drawn twice: a depth-only pass, then a translucent colour pass where the depth matches.
 */
public final class ShadowThroughWater {

    /** Opacity of the silhouette colour pass. */
    private static final float ALPHA = 0.30F;

    /** Fraction of the bounding box size by which the sample points are offset from its centre. */
    private static final double INSET = 0.35;

    /**
     * A separate buffer source, so endBatch() in render() flushes only what this class drew into
     * it.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.immediate(new ByteBufferBuilder(256 * 1024));

    /**
     * Wrapped render types per pass, built once per inner type by render() and never cleared;
     * render() tells the passes apart by map identity.
     */
    private static final Map<RenderType, RenderType> DEPTH = new HashMap<>();
    private static final Map<RenderType, RenderType> COLOUR = new HashMap<>();

    private static final Map<RenderType, RenderType> DEPTH_OVER = new HashMap<>();
    private static final Map<RenderType, RenderType> COLOUR_OVER = new HashMap<>();

    /** Depth of the terrain, copied before water is drawn. */
    @Nullable
    private static TextureTarget terrainDepth;

    /** The frame's own depth, parked while the terrain depth is swapped in for drawing. */
    @Nullable
    private static TextureTarget frameDepth;

    /** Whether the terrain depth was saved this frame. */
    private static boolean saved;

    private ShadowThroughWater() {
    }

    /** Turns off culling for shadow entities in Ultra zones so they are always drawn. */
    public static void keepDrawn(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !UltraZones.isZone(mc.level)) {
            return;
        }
        // Set each frame for every shadow and never reset here.
        shadows(mc).forEach(entity -> entity.noCulling = true);
    }

    /** Saves the terrain depth when there are shadows to draw and no shader pack is in use. */
    public static void saveTerrainDepth(RenderLevelStageEvent event) {
        // Cleared first so that drawLast never uses a save from an earlier frame.
        saved = false;
        Minecraft mc = Minecraft.getInstance();
        // mc.level is checked before shadows(mc), which reads it without a null check.
        if (mc.level == null || ShaderPacks.inUse() || !UltraZones.isZone(mc.level) || shadows(mc).isEmpty()) {
            return;
        }

        RenderTarget main = mc.getMainRenderTarget();
        // Reallocated or resized to match the main target each time, so a window resize is
        // handled.
        terrainDepth = sized(terrainDepth, main);
        terrainDepth.copyDepthFrom(main);
        // Rebind the main target for further drawing after the copy.
        main.bindWrite(false);
        saved = true;
    }

    /** With a shader pack in use, draws the silhouettes over the frame after water. */
    public static void drawAfterWater(RenderLevelStageEvent event) {
        if (ShaderPacks.inUse()) {
            drawOver(event);
        }
    }

    /** Without a shader pack, draws the silhouettes behind water using the saved terrain depth. */
    public static void drawLast(RenderLevelStageEvent event) {
        if (!ShaderPacks.inUse()) {
            if (saved) {
                ShaderPacks.inCameraView(event, () -> drawBehind(event));
            }
        }
        // Cleared whichever path was taken, so each frame needs a fresh save.
        saved = false;
    }

    private static void drawBehind(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = event.getCamera()
                .getPosition();
        // Only shadows with water between them and the camera.
        List<Entity> shown = shadows(mc).stream()
                .filter(e -> behindWater(mc, cam, e, false))
                .toList();
        // With no shadow shown, the frame's depth is never swapped.
        if (shown.isEmpty() || terrainDepth == null) {
            return;
        }

        RenderTarget main = mc.getMainRenderTarget();
        // Order matters: park the frame depth, swap the terrain depth in, then rebind main, since
        // the copies leave another target bound.
        frameDepth = sized(frameDepth, main);
        frameDepth.copyDepthFrom(main);
        main.copyDepthFrom(terrainDepth);
        main.bindWrite(false);

        float partialTick = event.getPartialTick()
                .getGameTimeDeltaPartialTick(false);
        for (Entity entity : shown) {
            render(mc, entity, cam, partialTick, DEPTH);
            // Depth pass, then colour pass, for each entity. Each render() ends its batch, so the
            // depth is complete before the colour test runs.
            render(mc, entity, cam, partialTick, COLOUR);
        }

        // Put the frame's own depth back.
        main.copyDepthFrom(frameDepth);
        main.bindWrite(false);
    }

    /** Draws silhouettes for shadows seen through water with no blocks in the way. */
    private static void drawOver(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !UltraZones.isZone(mc.level)) {
            return;
        }

        Vec3 cam = event.getCamera()
                .getPosition();
        float partialTick = event.getPartialTick()
                .getGameTimeDeltaPartialTick(false);
        // There is no saved terrain depth here, so blocks in the way are ruled out by ray instead,
        // through clearOfBlocks.
        for (Entity entity : shadows(mc)) {
            if (!behindWater(mc, cam, entity, true)) {
                continue;
            }
            // Depth before colour: the depth decides how much of it is visible.
            render(mc, entity, cam, partialTick, DEPTH_OVER);
            render(mc, entity, cam, partialTick, COLOUR_OVER);
        }
    }

    private static List<Entity> shadows(Minecraft mc) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (WildsShadows.isShadow(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    private static TextureTarget sized(@Nullable TextureTarget target, RenderTarget main) {
        if (target == null) {
            // Created with a depth buffer, since only depth is copied in and out.
            return new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
        }
        if (target.width != main.width || target.height != main.height) {
            target.resize(main.width, main.height, Minecraft.ON_OSX);
        }
        return target;
    }

    /**
     * True if the line from the camera to any of six points in the entity's box crosses water. With
     * {@code clearOfBlocks}, false as soon as any of those lines hits a block.
     */
    private static boolean behindWater(Minecraft mc, Vec3 cam, Entity entity, boolean clearOfBlocks) {
        AABB box = entity.getBoundingBox();
        Vec3 c = box.getCenter();
        double dx = box.getXsize() * INSET;
        double dy = box.getYsize() * INSET;
        double dz = box.getZsize() * INSET;
        boolean water = false;
        // Six points: the centre, one above it, and four around it horizontally, none below. For a
        // 0.6 by 1.8 by 0.6 box, dx and dz are 0.21 and dy is 0.63.
        for (Vec3 p : List.of(c, c.add(0, dy, 0), c.add(dx, 0, 0), c.add(-dx, 0, 0), c.add(0, 0, dz),
                c.add(0, 0, -dz))) {
            if (clearOfBlocks && mc.level.clip(new ClipContext(cam, p, ClipContext.Block.VISUAL,
                    ClipContext.Fluid.NONE, CollisionContext.empty()))
                    .getType() != HitResult.Type.MISS) {
                // A blocked line rejects the entity outright, even if other lines cross water.
                return false;
            }
            // Any hit counts here, whether a block or a water surface along the ray.
            water |= mc.level.clip(new ClipContext(cam, p, ClipContext.Block.VISUAL, ClipContext.Fluid.WATER,
                    CollisionContext.empty()))
                    .getType() != HitResult.Type.MISS;
        }
        return water;
    }

    private static void render(Minecraft mc, Entity entity, Vec3 cam, float partialTick,
                               Map<RenderType, RenderType> pass) {
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        // Interpolated position relative to the camera; the pose stack starts empty.
        double x = Mth.lerp(partialTick, entity.xOld, entity.getX()) - cam.x;
        double y = Mth.lerp(partialTick, entity.yOld, entity.getY()) - cam.y;
        double z = Mth.lerp(partialTick, entity.zOld, entity.getZ()) - cam.z;
        // Passes are told apart by map identity, so only the four maps above work here.
        boolean depth = pass == DEPTH || pass == DEPTH_OVER;
        boolean over = pass == DEPTH_OVER || pass == COLOUR_OVER;

        dispatcher.setRenderShadow(false);
        dispatcher.render(entity, x, y, z, Mth.lerp(partialTick, entity.yRotO, entity.getYRot()), partialTick,
                new PoseStack(),
                type -> BUFFERS.getBuffer(pass.computeIfAbsent(type, t ->
                        wrap(t, depth, over))),
                dispatcher.getPackedLightCoords(entity, partialTick));
        // Restored from the option, not from whatever was set before.
        dispatcher.setRenderShadow(mc.options.entityShadows()
                .get());
        BUFFERS.endBatch();
    }

    /**
     * Wraps a render type for one silhouette pass: depth only, or translucent colour drawn only where the depth
     * matches.
     */
    private static RenderType wrap(RenderType inner, boolean depth, boolean over) {
        // The name differs per inner type and pass. The wrapper affects no crumbling and does no
        // sorting on upload.
        return new RenderType(inner + (depth ? " shadow depth" : " shadow colour") + (over ? " over" : ""),
                inner.format(), inner.mode(), inner.bufferSize(), false, false, () -> {
            inner.setupRenderState();
            RenderSystem.enableDepthTest();
            if (depth) {
                // Depth only, no colour.
                RenderSystem.colorMask(false, false, false, false);
                // Over the frame, write depth regardless; otherwise keep the nearest.
                RenderSystem.depthFunc(over ? GL11.GL_ALWAYS : GL11.GL_LEQUAL);
                RenderSystem.depthMask(true);
            } else {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, ALPHA);
                // Colour only where this model's depth was written.
                RenderSystem.depthFunc(GL11.GL_EQUAL);
                RenderSystem.depthMask(false);
            }
        }, () -> {
            // Resets to fixed defaults rather than to what was set before, then lets the inner
            // type clear its own state.
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            inner.clearRenderState();
        }) {};
    }

}
