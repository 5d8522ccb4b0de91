package dev.alrarex.wormholes.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.alrarex.wormholes.client.ShaderPacks;
import dev.alrarex.wormholes.entity.WormholeEntity;
import dev.alrarex.wormholes.ride.RideLegend;
import dev.alrarex.wormholes.ride.WormholeType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class WormholeEntityRenderer extends EntityRenderer<WormholeEntity> {

    /** Share of the brightness drawn against the solid depth; the rest is drawn against the
     *  water's depth. */
    private static final float WATER_SHOWS = 0.29411763f;

    /**
     * Filled while entities render and drawn at a later level stage. Each entry holds only values
     * captured at queue time.
     */
    private static final List<Consumer<MultiBufferSource>> QUEUED = new ArrayList<>();
    @Nullable private static TextureTarget solidDepth;
    @Nullable private static TextureTarget frameDepth;
    private static boolean solidSaved;

    public WormholeEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.0f;
    }

    @Override
    public void render(WormholeEntity entity, float yaw, float pct, PoseStack poses,
                       MultiBufferSource buffers, int light) {
        // Nothing is drawn into a shader pack's shadow pass.
        if (ShaderPacks.inShadowPass()) {
            return;
        }
        WarpTextures.ensureReady();
        WarpCloseTextures.ensureReady();

        float age = entity.tickCount + pct;
        float open = Math.min(1.0f, age / 20.0f);
        // Cubic ease-out over 20 ticks. For example, age 10 gives 0.5, which becomes 0.875.
        open = 1.0f - (1.0f - open) * (1.0f - open) * (1.0f - open);
        // The closing animation's frame, played at 1.5x, or -1 while not closing.
        float closingFor = entity.closingFor(pct);
        float frame = closingFor < 0 ? -1 : closingFor * 1.5f;

        float yr = entity.getYRot() * Mth.DEG_TO_RAD;
        float pr = entity.getXRot() * Mth.DEG_TO_RAD;
        float flat = Mth.cos(pr);
        // Turns +z to the entity's look direction, built from yaw and pitch.
        Quaternionf facing = new Quaternionf().rotationTo(0, 0, 1,
                -Mth.sin(yr) * flat, -Mth.sin(pr), Mth.cos(yr) * flat);

        // The matrices are copied because the consumer runs after render returns, when the stack's
        // matrix may have changed.
        Matrix4f pose = new Matrix4f(poses.last().pose()).translate(0, 3.5f, 0);
        Quaternionf camera = new Quaternionf(entityRenderDispatcher.cameraOrientation());
        float radius = 2.6f * entity.getScale() * open;
        // Capture now: the consumer runs later, when the queue is drawn.
        float shown = frame < 0 ? radius : radius * WarpCloseLook.holeScale(frame);
        float alpha = frame < 0 ? open : open * WarpCloseLook.holeLight(frame);
        int rings = entity.getRings();
        WormholeType type = entity.getWormholeType();
        boolean rainbow = entity.isRainbow();
        RideLegend legend = entity.enteredBy();

        QUEUED.add(buffers2 -> {
            // Skips the hole once it is nearly invisible, while the closing animation still draws.
            if (alpha > 0.002f) {
                WormholeVisual.draw(buffers2, pose, facing, camera, age, shown, rings,
                        type, rainbow, alpha);
            }
            // While closing, the closing animation is drawn in the world at full radius.
            if (frame >= 0) {
                WarpCloseLook.drawInWorld(buffers2.getBuffer(WarpRenderTypes.additive(WarpCloseTextures.SHEET)),
                        pose, radius, frame, legend, type, rainbow, age);
            }
        });
    }

    public static void clearQueued() {
        QUEUED.clear();
        solidSaved = false;
    }

    /** Saves the depth of the solid blocks, before water is drawn. */
    public static void saveSolidDepth(RenderLevelStageEvent event) {
        // With a shader pack, the split path is not used, so no depth is saved.
        if (QUEUED.isEmpty() || ShaderPacks.inUse()) {
            return;
        }
        var opaque = Minecraft.getInstance().getMainRenderTarget();
        solidDepth = sized(solidDepth, opaque);
        solidDepth.copyDepthFrom(opaque);
        // The main target is bound for writing again after the copy, before the level carries on.
        opaque.bindWrite(false);
        solidSaved = true;
    }

    /** With a shader pack in use, the queue is drawn once, after the water. */
    public static void drawAfterWater(RenderLevelStageEvent event) {
        if (ShaderPacks.inUse()) {
            draw(1);
            QUEUED.clear();
        }
    }

    public static void drawLast(RenderLevelStageEvent event) {
        if (ShaderPacks.inUse() || QUEUED.isEmpty()) {
            return;
        }
        ShaderPacks.inCameraView(event, WormholeEntityRenderer::drawSplit);
        QUEUED.clear();
        // Reset so a later frame never splits against a stale saved depth.
        solidSaved = false;
    }

    /**
     * Draws the queue twice with split brightness: once against the water's depth and once against
     * the saved solid depth, so the part behind water shows dimmer. The frame's own depth is put
     * back afterwards. Without a saved solid depth the queue is drawn once at full brightness.
     */
    private static void drawSplit() {
        var mc = Minecraft.getInstance();
        var opaque = mc.getMainRenderTarget();
        var translu = Minecraft.useShaderTransparency() ? mc.levelRenderer.getTranslucentTarget() : null;
        // Falls back to one full pass when nothing was saved, or when shader transparency is on
        // but gives no translucent target. Without shader transparency, the main target already
        // holds the water's depth.
        if (!solidSaved || solidDepth == null || Minecraft.useShaderTransparency() && translu == null) {
            draw(1);
            return;
        }
        frameDepth = sized(frameDepth, opaque);
        // Kept so the frame's depth is restored in finally, even if a draw throws.
        frameDepth.copyDepthFrom(opaque);
        try {
            if (translu != null) {
                opaque.copyDepthFrom(translu);
            }
            opaque.bindWrite(false);
            // Where the wormhole is not behind water, both passes draw, and the additive layers
            // sum back to full brightness. Behind water, only the second pass passes the depth
            // test, leaving WATER_SHOWS.
            draw(1 - WATER_SHOWS);
            opaque.copyDepthFrom(solidDepth);
            opaque.bindWrite(false);
            draw(WATER_SHOWS);
        } finally {
            opaque.copyDepthFrom(frameDepth);
            opaque.bindWrite(false);
        }
    }

    private static void draw(float share) {
        if (QUEUED.isEmpty()) {
            return;
        }
        var source = Minecraft.getInstance().renderBuffers().bufferSource();
        // The shader colour scales every layer's brightness by share; it is reset to white so
        // later rendering is not dimmed.
        RenderSystem.setShaderColor(share, share, share, 1);
        try {
            QUEUED.forEach(draw -> draw.accept(source));
            // Flushed here, while the chosen depth is in place, rather than later against another
            // depth.
            source.endBatch();
        } finally {
            RenderSystem.setShaderColor(1, 1, 1, 1);
        }
    }

    /**
     * Targets are reused across frames and resized only when the main target's size changes.
     */
    private static TextureTarget sized(@Nullable TextureTarget target, RenderTarget size) {
        if (target == null) {
            return new TextureTarget(size.width, size.height, true, Minecraft.ON_OSX);
        }
        if (target.width != size.width || target.height != size.height) {
            target.resize(size.width, size.height, Minecraft.ON_OSX);
        }
        return target;
    }

    @Override
    public ResourceLocation getTextureLocation(WormholeEntity entity) {
        return WarpTextures.FUNNEL;
    }
}
