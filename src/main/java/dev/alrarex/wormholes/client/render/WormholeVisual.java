package dev.alrarex.wormholes.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.alrarex.wormholes.ride.WormholeType;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws a wormhole: a funnel textured with animated frames, a glow at the mouth, a camera-facing
 * glow at the throat, specks spiralling down the funnel and gold rings in front of it. All layers
 * are additive.
 */
public final class WormholeVisual {

    private static final float[] RING_COLOR = {1.0f, 0.78f, 0.25f};
    private static final int PROFILE = 16;
    private static final int SPECKS = 8;
    private static final int BANDS = 4;

    /**
     * The whole wormhole, turned by {@code facing} so the funnel opens towards +z; the throat glow
     * is turned back to face the camera.
     */
    public static void draw(MultiBufferSource buffers, Matrix4f pose, Quaternionf facing,
                            Quaternionf camera, float age, float radius, int rings,
                            WormholeType type, boolean rainbow, float alpha) {
        var c = rainbow ? rainbow(age, 0) : new float[]{type.r, type.g, type.b};
        // 45% of the way towards white.
        var bright = new float[]{Mth.lerp(0.45f, c[0], 1.0f),
                Mth.lerp(0.45f, c[1], 1.0f), Mth.lerp(0.45f, c[2], 1.0f)};
        var m = new Matrix4f(pose).rotate(facing);

        var f = new Funnel(radius);

        var glow = buffers.getBuffer(WarpRenderTypes.additive(WarpTextures.GLOW));
        square(glow, m, 0, 0, 0, f.outer * 2.6f, c[0], c[1], c[2], 0.30f * alpha);
        // At the bottom of the funnel, undo the facing and face the camera instead.
        var throat = new Matrix4f(m).translate(0, 0, -f.depth)
                .rotate(new Quaternionf(facing).conjugate()).rotate(camera);
        square(glow, throat, 0, 0, 0, f.throat * 7, c[0], c[1], c[2], alpha);
        square(glow, throat, 0, 0, 0, f.throat * 3.5f, bright[0], bright[1], bright[2], alpha);

        drawFunnel(buffers.getBuffer(WarpRenderTypes.additive(WarpTextures.FUNNEL)), m, f,
                Math.floorMod(Mth.floor(age / 3), WarpTextures.FUNNEL_FRAMES), c,
                rainbow ? age : Float.NaN, alpha);

        // Specks spiral down the funnel, evenly spread and fading as they sink, moving every
        // second tick.
        var spiral = buffers.getBuffer(WarpRenderTypes.additive(WarpTextures.STAR));
        var at = new Vector3f();
        float tick = Mth.floor(age / 2) * 2;
        for (int i = 0; i < SPECKS; i++) {
            // Each speck is offset by 1/8 and advances 0.012 per tick, so one trip down takes
            // about 83 ticks.
            float prog = (tick * 0.012f + i / (float) SPECKS) % 1;
            // The spiral twists 5 radians over a full trip.
            f.point(prog * (PROFILE - 1), i * Mth.TWO_PI / SPECKS + prog * 5, at);
            // Fades in over the first eighth of the trip and dims to 40% at the throat.
            float a = alpha * Math.min(1, prog * 8) * (1 - prog * 0.6f);
            square(spiral, m, at.x, at.y, at.z, radius * 0.22f,
                    bright[0], bright[1], bright[2], a);
        }
        rings(buffers, m, f, rings, alpha);
    }

    /** Only the rings of a wormhole with the given facing and radius. */
    public static void rings(MultiBufferSource buffers, Matrix4f pose, Quaternionf facing,
                             float radius, int rings, float alpha) {
        rings(buffers, new Matrix4f(pose).rotate(facing), new Funnel(radius), rings, alpha);
    }

    /** Each ring sits further out towards +z and is wider than the one before. */
    private static void rings(MultiBufferSource buffers, Matrix4f m, Funnel f, int rings, float alpha) {
        for (int i = 0; i < rings; i++) {
            // The first ring sits 0.06 of the mouth radius forward and is 1.05 times as wide.
            ring(buffers, m, f.outer * 0.06f * (i + 1),
                    f.outer * (1.05f + 0.16f * i),
                    WarpTextures.THIN_RING, WarpTextures.THIN_RING_GLOW, alpha);
        }
    }

    /** A single gold ring in the pose's plane. */
    public static void goldRing(MultiBufferSource buffers, Matrix4f pose, float radius, float alpha) {
        ring(buffers, pose, 0, radius, WarpTextures.RING, WarpTextures.RING_GLOW, alpha);
    }

    /** A ring texture over its glow texture. */
    private static void ring(MultiBufferSource buffers, Matrix4f pose, float z, float radius,
                             ResourceLocation ring, ResourceLocation halo, float alpha) {
        // The quad is 1/0.9 of the diameter. For example, radius 0.9 gives size 2.
        float size = radius * 2 / WarpTextures.RING_RADIUS;
        square(buffers.getBuffer(WarpRenderTypes.additive(halo)), pose, 0, 0, z, size,
                RING_COLOR[0], RING_COLOR[1] * 0.85f, RING_COLOR[2] * 0.6f, 0.75f * alpha);
        square(buffers.getBuffer(WarpRenderTypes.additive(ring)), pose, 0, 0, z, size,
                RING_COLOR[0], RING_COLOR[1], RING_COLOR[2], alpha);
    }

    /**
     * The funnel's shape: the radius shrinks geometrically from the mouth to the throat over the
     * profile steps, and the depth is an even blend of a straight cone and a 1/r well.
     */
    private static final class Funnel {
        final float outer;
        final float throat;
        final float depth;

        Funnel(float radius) {
            this.outer = radius * 1.7f;
            // With PROFILE 16, each step's radius is about 0.854 of the one before. For example,
            // radius 2.6 gives a mouth of 4.42 and a throat of about 0.42.
            this.throat = outer * WarpTextures.FUNNEL_THROAT;
            this.depth = radius * 1.8f;
        }

        /** Radius at profile step {@code j}, from the mouth at 0 to the throat at the last step. */
        float radiusAt(float j) {
            return outer * (float) Math.pow(throat / outer, j / (PROFILE - 1));
        }

        float depthAt(float r) {
            // Both terms are 0 at the mouth and 1 at the throat, so the depth runs from 0 to
            // depth.
            float cone = (outer - r) / (outer - throat);
            float well = (1 / r - 1 / outer) / (1 / throat - 1 / outer);
            return depth * (0.5f * cone + 0.5f * well);
        }

        void point(float j, float angle, Vector3f out) {
            float r = radiusAt(j);
            out.set(Mth.cos(angle) * r, Mth.sin(angle) * r, -depthAt(r));
        }
    }

    private static float[] rainbow(float age, float offset) {
        // The hue wraps every 100 ticks, and the offset spreads hues along the funnel.
        int rgb = Mth.hsvToRgb((age * 0.01f + offset) % 1.0f, 0.75f, 1.0f);
        return new float[]{(rgb >> 16 & 0xff) / 255f, (rgb >> 8 & 0xff) / 255f, (rgb & 0xff) / 255f};
    }

    /**
     * The funnel as rings of quads, one per profile step, using one of twelve frames stacked in
     * the texture. Steps grow brighter in bands towards the throat, the deepest band whitened, and
     * the first two steps are faded. With a rainbow time, each step gets its own hue.
     */
    private static void drawFunnel(VertexConsumer vc, Matrix4f m, Funnel f, int frame,
                                   float[] base, float rainbowAge, float alpha) {
        float frameV = (float) frame / WarpTextures.FUNNEL_FRAMES;
        float frameH = 1f / WarpTextures.FUNNEL_FRAMES;
        float[] c = new float[3];
        // Segments around each ring.
        int n = WarpTextures.FUNNEL_SEGMENTS;
        for (int j = 0; j < PROFILE - 1; j++) {
            float r0 = f.radiusAt(j);
            float r1 = f.radiusAt(j + 1);
            float z0 = -f.depthAt(r0);
            float z1 = -f.depthAt(r1);
            // Integer division puts steps 0-3 in band 0, 4-7 in band 1, 8-11 in band 2 and 12-14
            // in band 3. Shades are 0.55, 0.7, 0.85 and 1.0.
            int band = Math.min(BANDS - 1, j * BANDS / (PROFILE - 1));
            if (!Float.isNaN(rainbowAge)) {
                // Replaces the base colour for this step only in rainbow mode.
                base = rainbow(rainbowAge, j / (PROFILE - 1f));
            }
            float shade = 0.55f + 0.45f * band / (BANDS - 1);
            float whiteness = band == BANDS - 1 ? 0.35f : 0;
            for (int k = 0; k < 3; k++) {
                c[k] = Mth.lerp(whiteness, base[k] * shade, 1.0f);
            }
            float a = alpha * (j == 0 ? 0.35f : j == 1 ? 0.7f : 1.0f);
            for (int s = 0; s < n; s++) {
                float t0 = Mth.TWO_PI * s / n;
                float t1 = Mth.TWO_PI * (s + 1) / n;
                corner(vc, m, f, Mth.cos(t0) * r0, Mth.sin(t0) * r0, z0, frameV, frameH, c, a);
                corner(vc, m, f, Mth.cos(t1) * r0, Mth.sin(t1) * r0, z0, frameV, frameH, c, a);
                corner(vc, m, f, Mth.cos(t1) * r1, Mth.sin(t1) * r1, z1, frameV, frameH, c, a);
                corner(vc, m, f, Mth.cos(t0) * r1, Mth.sin(t0) * r1, z1, frameV, frameH, c, a);
            }
        }
    }

    /** A funnel vertex, textured by projecting it flat onto the current frame of the texture. */
    private static void corner(VertexConsumer vc, Matrix4f m, Funnel f, float x, float y, float z,
                               float frameV, float frameH, float[] c, float a) {
        // u spans the mouth's width from 0 to 1.
        float u = 0.5f + x / (2 * f.outer);
        // v is flipped and squeezed into the frame's twelfth. For example, frame 3 covers 0.25 to
        // 0.333.
        float v = frameV + (0.5f - y / (2 * f.outer)) * frameH;
        vc.addVertex(m, x, y, z).setUv(u, v).setColor(c[0], c[1], c[2], a);
    }

    /** A square quad centred on (x, y, z) in the pose's xy plane. */
    static void square(VertexConsumer vc, Matrix4f pose, float x, float y, float z, float size,
                       float r, float g, float b, float a) {
        float h = size / 2;
        // v is 1 at the bottom edge because texture v grows downward.
        vc.addVertex(pose, x - h, y - h, z).setUv(0, 1).setColor(r, g, b, a);
        vc.addVertex(pose, x + h, y - h, z).setUv(1, 1).setColor(r, g, b, a);
        vc.addVertex(pose, x + h, y + h, z).setUv(1, 0).setColor(r, g, b, a);
        vc.addVertex(pose, x - h, y + h, z).setUv(0, 0).setColor(r, g, b, a);
    }
}
