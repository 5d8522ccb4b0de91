/*
 * Draws the warp ride each frame in two passes: a sky pass with the scrolling tunnel and, while it
 * plays, the opening animation, and a world pass with wormholes, their name labels, gold rings and
 * the rider's trail. A shader pack decides which hooks do the work: without one, renderSky and
 * renderWorld draw; with one, renderAfterWater draws both, the sky pinned to the far plane.
 * Everything is placed relative to the middle of the flying body, with z as an object's ride
 * distance minus the current progress, so z is distance ahead of the rider. The shared heldBack
 * field is refreshed at the start of each pass before the placement loops read it.
 */
package dev.alrarex.wormholes.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.client.RideCamera;
import dev.alrarex.wormholes.client.RideClient;
import dev.alrarex.wormholes.client.RideOpening;
import dev.alrarex.wormholes.client.ShaderPacks;
import dev.alrarex.wormholes.client.WarpEntryCamera;
import dev.alrarex.wormholes.client.WarpEntryClose;
import dev.alrarex.wormholes.ride.TunnelLayout;
import dev.alrarex.wormholes.ride.WarpTunnel;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Draws the warp: the tunnel sky, the opening animation, the wormholes with
 * their names, the gold rings and the rider's trail.
 */
public final class TunnelRenderer {
    /** Longest tunnel depth drawn. */
    private static final float MAX_LENGTH = 440.0F;

    // ── Cloud palettes: four colors per set, RGB 0..1 ──
    private static final float[][][] CLOUD_COLORS = {
            {{0.08F, 0.12F, 0.40F}, {0.22F, 0.14F, 0.55F}, {0.50F, 0.16F, 0.50F}, {0.10F, 0.32F, 0.50F}},
            {{0.10F, 0.10F, 0.38F}, {0.30F, 0.12F, 0.50F}, {0.60F, 0.20F, 0.40F}, {0.55F, 0.35F, 0.20F}},
            {{0.08F, 0.10F, 0.42F}, {0.26F, 0.12F, 0.58F}, {0.55F, 0.14F, 0.55F}, {0.12F, 0.30F, 0.55F}},
            {{0.10F, 0.08F, 0.36F}, {0.45F, 0.38F, 0.12F}, {0.55F, 0.50F, 0.60F}, {0.20F, 0.30F, 0.60F}},
    };

    /** Trail palettes, one per mount: head → middle → tail, RGB 0..1. */
    private static final float[][][] TRAIL_COLORS = {
            {{1.0F, 1.0F, 1.0F}, {0.5F, 0.9F, 1.0F}, {0.3F, 0.4F, 1.0F}},
            {{1.0F, 0.9F, 0.4F}, {1.0F, 0.55F, 0.25F}, {1.0F, 0.35F, 0.5F}},
            {{1.0F, 0.85F, 0.45F}, {1.0F, 0.45F, 0.65F}, {0.6F, 0.35F, 1.0F}},
            {{1.0F, 1.0F, 0.85F}, {1.0F, 0.8F, 0.3F}, {0.5F, 0.7F, 1.0F}},
    };

    /** Tunnel depth: {@link #MAX_LENGTH}, or less when the far plane is closer. */
    private static float length() {
        // 0.8 of the far plane caps the depth, so the 440 limit only applies once the far plane
        // passes 550; a far plane of 256 gives 204.8.
        return Math.min(MAX_LENGTH, Minecraft.getInstance().gameRenderer.getDepthFar() * 0.8F);
    }

    /** The entity that flies: the player's vehicle when riding, else the player. */
    private static Entity body() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player.getVehicle() != null ? player.getVehicle() : player;
    }

    /** Middle of the flying body's bounding box; the tunnel is placed around it. */
    private static Vec3 rideCenter(float pt) {
        Entity body = body();
        // Half the bounding-box height lifts the feet position to the box middle.
        return body.getPosition(pt).add(0.0, body.getBbHeight() * 0.5, 0.0);
    }

    // ── Batches drawn straight through the Tesselator ─────

    /** Maps the opening animation's texture ids to warp textures. */
    private static final RideOpeningRenderer.Batch OPENING = new RideOpeningRenderer.Batch() {
        @Override
        public VertexConsumer begin(int texture, boolean additive) {
            // Each batch sets its own blend before starting a build, so additive and normal
            // batches can alternate. Ids 1 to 6 map to named textures and any other id falls back
            // to STAR.
            if (additive) additive(); else RenderSystem.defaultBlendFunc();
            ResourceLocation tex = switch (texture) {
                case 1 -> WarpTextures.WALL;
                case 2 -> WarpTextures.BANDS;
                case 3 -> WarpTextures.CURTAINS;
                case 4 -> WarpTextures.SPARKLES;
                case 5 -> WarpTextures.SMOKE;
                case 6 -> WarpTextures.RUSH_WALL;
                default -> WarpTextures.STAR;
            };
            return TunnelRenderer.begin(tex);
        }

        @Override
        public void end(VertexConsumer consumer) {
            // The cast holds only for the consumer returned by begin, so each end must get the
            // consumer from its matching begin.
            TunnelRenderer.draw((BufferBuilder) consumer);
        }
    };

    /**
     * Same begin/end pairing as OPENING, but the tunnel already names its textures.
     */
    private static final UltraTunnel.Batch TUNNEL = new UltraTunnel.Batch() {
        @Override
        public VertexConsumer begin(ResourceLocation texture, boolean additive) {
            if (additive) additive(); else RenderSystem.defaultBlendFunc();
            return TunnelRenderer.begin(texture);
        }

        @Override
        public void end(VertexConsumer consumer) {
            TunnelRenderer.draw((BufferBuilder) consumer);
        }
    };

    /** Textured and colored quads, one texture at a time. */
    private static BufferBuilder begin(ResourceLocation texture) {
        // The texture is bound before the build starts; the vertex format matches the
        // position-texture-color shader that drawSky sets.
        RenderSystem.setShaderTexture(0, texture);
        return Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    /** An empty build gives no mesh, and nothing is drawn. */
    private static void draw(BufferBuilder builder) {
        MeshData mesh = builder.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    private static void additive() {
        // Source color times its alpha is added to what is already there, so overlapping glows
        // brighten and transparent parts add nothing.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
    }

    private static float smoothstep(float a, float b, float x) {
        // Hermite easing of x between a and b: at or below a gives 0, at or above b gives 1, and
        // halfway gives 0.5; with a 0.65 and b 1.0, x 0.825 gives t 0.5 and 0.5.
        float t = Mth.clamp((x - a) / (b - a), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Written by drawSky and drawWorld from WarpEntryCamera before any placement, then read by
     * renderWormholes and renderGoldRings to push their behind-the-rider cutoff and near fade
     * further back.
     */
    private static float heldBack;

    // ── Sky ────────────────────

    /** Sky pass without a shader pack; with one, the sky is drawn from
     *  {@link #renderAfterWater} instead. */
    public static void renderSky(Matrix4f modelView, Camera camera, float partialTick) {
        // With a shader pack this hook does nothing and renderAfterWater draws the sky instead.
        if (Minecraft.getInstance().player == null || ShaderPacks.inUse()) return;
        drawSky(modelView, camera, partialTick);
    }

    /** With a shader pack, in the warp dimension: draws the sky with an
     *  identity model-view stack and depth pinned to the far plane, so all
     *  world geometry passes its depth test, then draws the world geometry. */
    public static void renderAfterWater(RenderLevelStageEvent e) {
        Minecraft mc = Minecraft.getInstance();
        if (!ShaderPacks.inUse() || mc.player == null
                || mc.player.level().dimension() != Wormholes.ULTRA_WARP) return;
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        stack.identity();
        RenderSystem.applyModelViewMatrix();
        // Every sky fragment lands at depth 1.0, so with the LEQUAL test set in drawSky it passes
        // against a cleared buffer while any nearer geometry still wins.
        GL11.glDepthRange(1.0, 1.0);
        try {
            drawSky(e.getModelViewMatrix(), e.getCamera(),
                    e.getPartialTick().getGameTimeDeltaPartialTick(false));
        } finally {
            // Put the depth range, depth test and matrix stack back.
            GL11.glDepthRange(0.0, 1.0);
            RenderSystem.depthFunc(org.lwjgl.opengl.GL11.GL_LEQUAL);
            stack.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
        // World geometry is drawn only after the depth range and matrix stack are back, so it gets
        // normal depth values.
        drawWorld(e);
    }

    private static void drawSky(Matrix4f modelView, Camera camera, float partialTick) {
        // With a shader pack the depth test stays on with LEQUAL to pair with the pinned depth
        // range; without one it is off, and the sky simply draws over what is there.
        boolean inShaderPass = ShaderPacks.inUse();
        WarpTextures.ensureReady();
        UltraTunnelTextures.ensureReady();
        heldBack = WarpEntryCamera.heldBack(partialTick);
        float t = RideClient.time(partialTick);
        RenderSystem.disableCull();
        if (inShaderPass) {
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(org.lwjgl.opengl.GL11.GL_LEQUAL);
        } else
            RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // This shader matches the POSITION_TEX_COLOR format used by begin.
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderColor(1, 1, 1, 1);

        Vec3 pos = camera.getPosition();
        Vec3 rc = rideCenter(partialTick);
        // Shrink the tunnel so its far end, seen from the camera, stays inside the far plane.
        float shrink = Math.min(1.0F, Minecraft.getInstance().gameRenderer.getDepthFar()
                * 0.8F / (MAX_LENGTH + (float) rc.distanceTo(pos)));
        // The uniform scale multiplies the ride-center offset too, so the whole tunnel shrinks by
        // the same factor; for example a far plane of 256 and the camera 10 from the ride center
        // give 204.8 / 450, about 0.455, while a far plane of 1024 gives 1.
        Matrix4f tunnel = new Matrix4f(modelView).scale(shrink)
                .translate((float) (rc.x - pos.x), (float) (rc.y - pos.y), (float) (rc.z - pos.z));

        boolean opening = RideOpening.playing(partialTick);
        // During the opening animation the tunnel only shows from frame 161 on.
        if (!opening || RideOpening.frame(partialTick) >= 161F)
        UltraTunnel.draw(TUNNEL, tunnel, t, partialTick, MAX_LENGTH, heldBack);

        // The opening gets the camera offset from the ride center (the opposite sign of the tunnel
        // translation) and the unscaled model-view matrix.
        if (opening)
            RideOpeningRenderer.render(
                    OPENING, modelView,
                    (float) (pos.x - rc.x), (float) (pos.y - rc.y), (float) (pos.z - rc.z),
                    RideCamera.unit(body()),
                    Minecraft.getInstance().gameRenderer.getDepthFar(),
                    RideOpening.frame(partialTick),
                    UltraTunnel.CLOUDS);

        // State goes back to defaults so later rendering starts from blending off, depth on and
        // culling on.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
    }

    // ── World geometry ────────────

    /** Without a shader pack the world geometry draws here; with one, from
     *  {@link #renderAfterWater}. */
    public static void renderWorld(RenderLevelStageEvent e) {
        if (!ShaderPacks.inUse()) drawWorld(e);
    }

    private static void drawWorld(RenderLevelStageEvent e) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn unless a ride is active and the player is in the warp dimension.
        if (!RideClient.isActive() || mc.player == null
                || mc.player.level().dimension() != Wormholes.ULTRA_WARP) return;

        WarpTextures.ensureReady();
        WarpCloseTextures.ensureReady();
        // A fresh stack starts at identity; after the translate below, its origin is the ride
        // center in camera-relative space.
        PoseStack pose = new PoseStack();
        float pt = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        heldBack = WarpEntryCamera.heldBack(pt);
        float t = RideClient.time(pt);
        double p = RideClient.progress(pt);
        float offX = RideClient.offX(pt);
        float offY = RideClient.offY(pt);
        float length = length();
        Quaternionf camRot = e.getCamera().rotation();
        Vec3 cam = e.getCamera().getPosition();
        // Everything below is placed relative to the ride center.
        Vec3 rc = rideCenter(pt);
        pose.translate(rc.x - cam.x, rc.y - cam.y, rc.z - cam.z);
        // The camera in ride-center space, used by the trail to turn its ribbon toward the viewer.
        Vector3f toCamera = new Vector3f((float) (cam.x - rc.x), (float) (cam.y - rc.y), (float) (cam.z - rc.z));
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        float arrival = RideClient.arrival(pt);
        // Arrival multiplies into every fade, so at zero or below the whole world pass is skipped.
        if (arrival <= 0F) return;
        renderWormholes(buffers, pose, camRot, t, p, offX, offY, length, pt, arrival,
                e.getProjectionMatrix().m11());
        renderGoldRings(buffers, pose, t, p, offX, offY, length, pt, arrival);
        renderTrail(buffers, pose.last().pose(), toCamera, p, offX, offY,
                arrival * WarpEntryClose.trail(pt));

        // Flush the additive batches of every texture used above, then the rest.
        for (ResourceLocation tex : new ResourceLocation[]{WarpTextures.GLOW, WarpTextures.FUNNEL,
                WarpTextures.STAR, WarpTextures.RING, WarpTextures.RING_GLOW})
            buffers.endBatch(WarpRenderTypes.additive(tex));
        // Everything else, including the name text, is flushed after the additive batches.
        buffers.endBatch();
    }

    private static void renderWormholes(
            MultiBufferSource buffers, PoseStack pose, Quaternionf camRot,
            float t, double p, float offX, float offY, float length,
            float pt, float arrival, float projM11) {
        TunnelLayout layout = RideClient.layout();
        // Stays null until the closing wormhole is drawn, then holds its pose for the light drawn
        // after the loop.
        Matrix4f sun = null;
        // Start just behind the rider and walk forward until the tunnel ends.
        int i = layout.firstIndexAtOrAfter(p - 60.0);
        while (true) {
            WarpTunnel.Wormhole w = layout.wormhole(i);
            // Distance ahead of the rider; a wormhole at 1250 with progress 1200 sits at z 50.
            float z = (float) (w.distance() - p);
            if (z > length) {
                // past the end: draw the closing wormhole's light last
                if (sun != null)
                    WarpCloseLook.draw(buffers.getBuffer(WarpRenderTypes.additive(WarpCloseTextures.SHEET)), sun,
                            camRot, projM11, WarpEntryClose.frame(pt), WarpEntryClose.strength(pt),
                            WarpEntryClose.sun());
                break;
            }
            // Wormholes more than 60 plus heldBack behind are skipped; with heldBack 10 the cutoff
            // is z -70.
            if (z < -60.0F - heldBack) {
                i++;
                continue;
            }
            float scale = 1.0F;
            float catchLight = 1.0F;
            int age = RideClient.touchedAge(i);
            // The closing wormhole is kept even once touched and takes its scale and light from
            // WarpEntryClose; any other touched wormhole is skipped.
            boolean closer = WarpEntryClose.of(i);
            if (closer) {
                scale = WarpEntryClose.holeScale(pt);
                catchLight = WarpEntryClose.holeLight(pt);
            } else if (age >= 0) {
                i++;
                continue; // already touched
            }
            // Three factors: arrival; a far fade from 0.65 to 1.0 of length (z/length 0.825 gives
            // 0.5); and a near fade that is 1 for z at or above -heldBack and reaches 0 at
            // -40-heldBack (z -20 with heldBack 0 gives 0.5).
            float fade = catchLight * (arrival * (1.0F - smoothstep(0.65F, 1.0F, z / length)))
                    * Mth.clamp(1.0F + (z + heldBack) / 40.0F, 0F, 1F);
            // Wormholes before the closing point also fade with the trail strength.
            if (WarpEntryClose.before(w.distance()))
                fade *= WarpEntryClose.trail(pt);
            // The closing wormhole is never skipped here, so its pose is always recorded for the
            // light.
            if (fade <= 0.01F && !closer) {
                i++;
                continue;
            }
            pose.pushPose();
            pose.translate(
                    w.x() - offX + WarpTunnel.bendX(z, t),
                    w.y() - offY + WarpTunnel.bendY(z, t),
                    z);
            // Below 0.002 the disc is left out, but the label and the recorded pose still use this
            // translation.
            if (fade > 0.002F)
            WormholeVisual.draw(buffers, pose.last().pose(), facing(z, t),
                    camRot, t + i * 37F, w.radius() * scale, w.rings(), w.type(), w.rainbow(), fade);
            String displayName = layout.name(i);
            // The closing wormhole's label fades again with the trail strength.
            float labelFade = fade * (closer ? WarpEntryClose.trail(pt) : 1F);
            if (displayName != null && labelFade > 0.04F) {
                // The label sits 2.4 radii above the center, without the closing scale.
                drawName(buffers, pose, camRot, displayName, w.radius() * 2.4F, labelFade);
            }
            if (closer) // remember where the closing wormhole sits
                sun = new Matrix4f(pose.last().pose());
            pose.popPose();
            i++;
        }
    }

    /** Rotation facing along the bent tunnel at position z. */
    private static Quaternionf facing(float z, float t) {
        // Central differences over one unit each side give the bend's slope per unit of z.
        float fx = (WarpTunnel.bendX(z + 1, t) - WarpTunnel.bendX(z - 1, t)) / 2F;
        float fy = (WarpTunnel.bendY(z + 1, t) - WarpTunnel.bendY(z - 1, t)) / 2F;
        // Rotate +Z (the disc’s axis) onto the bend direction (-fx, -fy, -1).
        return new Quaternionf().rotationTo(0, 0, 1, -fx, -fy, -1);
    }

    /** The wormhole’s name above it, facing the camera and seen through
     *  everything, never fully transparent. */
    private static void drawName(
            MultiBufferSource buffers, PoseStack pose, Quaternionf camRot,
            String name, float above, float fade) {
        Font font = Minecraft.getInstance().font;
        pose.pushPose();
        pose.translate(0, above, 0);
        pose.mulPose(camRot);
        pose.scale(0.15F, -0.15F, 0.15F); // negative Y keeps text upright
        // Fade 0.5 gives alpha 127; the floor of 8 keeps the text from vanishing entirely.
        int alpha = Mth.clamp((int) (fade * 255F), 8, 255);
        // Alpha goes in the top byte over the fixed RGB color; the negative half width centers the
        // text on the anchor.
        font.drawInBatch(name, -font.width(name) / 2F, 0, (alpha << 24) | 0xFFE9A8,
                true, pose.last().pose(), buffers, Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    /** Gold rings along the tunnel; a collected ring grows and fades out
     *  over 12 ticks. */
    private static void renderGoldRings(
            MultiBufferSource buffers, PoseStack pose,
            float t, double p, float offX, float offY, float length,
            float pt, float arrival) {
        long seed = RideClient.seed();
        // Rings come from the ride seed and a slot index; a slot may hold no ring, but its
        // passed-at distance still drives the loop's end.
        int i = WarpTunnel.firstGoldSlotAtOrAfter(p - 60.0);
        while (true) {
            WarpTunnel.GoldRing ring = WarpTunnel.goldRing(seed, i);
            double passedAt = WarpTunnel.goldRingPassedAt(seed, i);
            float z = (float) (passedAt - p);
            if (z > length)
                break;
            // Rings use a narrower window behind the rider than wormholes: 30 plus heldBack.
            if (ring == null || z < -30.0F - heldBack) {
                i++;
                continue;
            }
            float grab = 1.0F;
            float grabFade = 1.0F;
            int age = RideClient.collectedAge(i);
            if (age >= 0) {
                // Collection age plus partial tick over 12 ticks: age 6 at pt 0.5 gives g about
                // 0.54, so the ring is about 1.98 times its size at fade 0.46.
                float g = (age + pt) / 12.0F;
                if (g >= 1.0F) {
                    i++;
                    continue; // grabbed and gone
                }
                grab = 1.0F + g * 1.8F;
                grabFade = 1.0F - g;
            }
            // Rings fade out earlier than wormholes, from 0.55 to 0.9 of length, and fade in over
            // 20 units behind the rider instead of 40.
            float fade = grabFade * (arrival * (1.0F - smoothstep(0.55F, 0.9F, z / length)))
                    * Mth.clamp(1.0F + (z + heldBack) / 20.0F, 0F, 1F);
            if (WarpEntryClose.before(passedAt))
                fade *= WarpEntryClose.trail(pt);
            if (fade <= 0.01F) {
                i++;
                continue;
            }
            // A slight size pulse that steps every three time units.
            float twinkle = 1.0F + 0.06F * Mth.sin(Mth.floor(t / 3.0F) * 0.6F + i);
            pose.pushPose();
            pose.translate(
                    ring.x() - offX + WarpTunnel.bendX(z, t),
                    ring.y() - offY + WarpTunnel.bendY(z, t),
                    z);
            // Rings face along the bent tunnel, while labels face the camera.
            pose.mulPose(facing(z, t));
            // 3.2 is the base ring size before the grab growth and the twinkle.
            WormholeVisual.goldRing(buffers, pose.last().pose(), 3.2F * grab * twinkle, fade);
            pose.popPose();
            i++;
        }
    }

    /** The trail behind the rider: a camera-facing ribbon through the recent
     *  trail points, narrowing and fading toward the tail. */
    private static void renderTrail(
            MultiBufferSource buffers, Matrix4f pose, Vector3f toCamera,
            double p, float offX, float offY, float arrival) {
        // The palette row is picked by mount ordinal, so each mount needs a row in TRAIL_COLORS.
        float[][] colors = TRAIL_COLORS[RideClient.mount().ordinal()];
        // The head starts a little below the ride center.
        float drop = -body().getBbHeight() * 0.2F;
        // Point 0 is the head at the ride center; the rest come from the recorded trail, offset by
        // the current sideways position and ride progress, so their z is trail progress minus
        // current progress.
        int n = RideClient.TRAIL_LENGTH;
        Vector3f[] a = new Vector3f[n];
        a[0] = new Vector3f(0, drop, 0);
        for (int k = 1; k < n; k++)
            a[k] = new Vector3f(
                    RideClient.trailX(k) - offX,
                    RideClient.trailY(k) - offY + drop,
                    (float) (RideClient.trailProgress(k) - p));
        VertexConsumer buf = buffers.getBuffer(WarpRenderTypes.additive(WarpTextures.GLOW));
        float[] c0 = new float[3];
        float[] c1 = new float[3];
        Vector3f s0 = new Vector3f();
        Vector3f s1 = new Vector3f();
        // Each segment k to k+1 becomes one quad. Half-width 1.3 times (1.4 minus f) runs from
        // 1.82 at the head to 0.52 at the tail, and alpha 0.9 times arrival times (1 minus f)
        // reaches 0 at the tail.
        for (int k = 0; k < n - 1; k++) {
            float f0 = (float) k / (n - 1);
            float f1 = (float) (k + 1) / (n - 1);
            trailSide(a, k, toCamera, 1.3F * (1.4F - f0), s0);
            trailSide(a, k + 1, toCamera, 1.3F * (1.4F - f1), s1);
            palette(colors, f0, c0, 0);
            palette(colors, f1, c1, 0);
            Vector3f p0 = a[k];
            Vector3f q1 = a[k + 1];
            float al0 = 0.9F * arrival * (1 - f0);
            float al1 = 0.9F * arrival * (1 - f1);
            // U runs 0 to 1 across the ribbon at a fixed V of 0.5, so one row of the glow texture
            // spans the width.
            buf.addVertex(pose, p0.x - s0.x, p0.y - s0.y, p0.z - s0.z).setUv(0, 0.5F)
                    .setColor(c0[0], c0[1], c0[2], al0);
            buf.addVertex(pose, p0.x + s0.x, p0.y + s0.y, p0.z + s0.z).setUv(1, 0.5F)
                    .setColor(c0[0], c0[1], c0[2], al0);
            buf.addVertex(pose, q1.x + s1.x, q1.y + s1.y, q1.z + s1.z).setUv(1, 0.5F)
                    .setColor(c1[0], c1[1], c1[2], al1);
            buf.addVertex(pose, q1.x - s1.x, q1.y - s1.y, q1.z - s1.z).setUv(0, 0.5F)
                    .setColor(c1[0], c1[1], c1[2], al1);
        }
    }

    /** Billboard side vector for vertex k: perpendicular to the trail
     *  direction and the camera, of length w. */
    private static void trailSide(Vector3f[] a, int k, Vector3f toCamera, float w, Vector3f out) {
        // Neighbours are clamped at the ends, so the first and last points use a one-sided
        // difference.
        Vector3f before = a[Math.max(0, k - 1)];
        Vector3f after = a[Math.min(a.length - 1, k + 1)];
        // The static scratch vectors avoid allocation; their contents only matter inside this
        // call.
        Vector3f dir = SCRATCH_A.set(after).sub(before);
        if (dir.lengthSquared() < 1.0E-6F)
            dir.set(0, 0, -1);
        // The vector from the point to the camera; crossing the direction with it gives a side
        // vector across both, so the ribbon faces the viewer.
        Vector3f side = SCRATCH_B.set(toCamera).sub(a[k]);
        dir.cross(side, out);
        // When the direction and the view line are parallel the cross product vanishes, and a
        // fixed X side is used.
        if (out.lengthSquared() < 1.0E-6F)
            out.set(1, 0, 0);
        out.normalize().mul(w);
    }
    private static final Vector3f SCRATCH_A = new Vector3f();
    private static final Vector3f SCRATCH_B = new Vector3f();

    private static void palette(float[][] c, float f, float[] out, int offset) {
        // f from 0 to 1 is spread over the gaps between colors: with three colors, f 0.75 gives t
        // 1.5, so halfway between the middle and tail colors, and f 1 clamps i to 1 with k 1,
        // giving the tail color.
        float t = f * (c.length - 1);
        int i = Math.min((int) t, c.length - 2);
        float k = t - i;
        for (int j = 0; j < 3; j++)
            out[offset + j] = Mth.lerp(k, c[i][j], c[i + 1][j]);
    }
}
