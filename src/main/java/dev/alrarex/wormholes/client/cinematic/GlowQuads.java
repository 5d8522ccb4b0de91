/*
 * Collects camera-facing glow shapes for one frame into a growable float array, then flushes them
 * in one additive batch. The constructor reads the camera position and its right and up axes from
 * the render event. The shape methods all pass through vertex, which stores each position relative
 * to the camera. Call draw after adding shapes: it makes the glow texture ready, emits the stored
 * vertices in order and ends the batch for that render type.
 */
package dev.alrarex.wormholes.client.cinematic;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.alrarex.wormholes.client.render.WarpRenderTypes;
import dev.alrarex.wormholes.client.render.WarpTextures;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Camera-facing glow geometry. It is drawn with an additive render type, so overlapping forms
 * compose by summation instead of one quad replacing another.
 */
final class GlowQuads {
    /**
     * Floats per vertex: three camera-relative position values, two UV, three colour and one
     * alpha. Both vertex and draw index by these offsets.
     */
    private static final int VERTEX = 9;

    private final Vec3 cam;
    private final Vec3 right;
    private final Vec3 up;

    /**
     * Starts with room for 256 vertices (64 quads). size counts floats written, not vertices.
     */
    private float[] data = new float[256 * VERTEX];
    private int size;

    GlowQuads(RenderLevelStageEvent event) {
        this.cam = event.getCamera().getPosition();
        Quaternionf orientation = event.getCamera().rotation();
        // Rotating the unit X and Y axes by the camera orientation gives the view's right and up
        // directions, which are used to build shapes that face the viewer.
        Vector3f r = orientation.transform(new Vector3f(1.0f, 0.0f, 0.0f));
        Vector3f u = orientation.transform(new Vector3f(0.0f, 1.0f, 0.0f));
        this.right = new Vec3(r.x, r.y, r.z);
        this.up = new Vec3(u.x, u.y, u.z);
    }

    Vec3 right() { return this.right; }
    Vec3 up() { return this.up; }
    Vec3 cam() { return this.cam; }

    private void vertex(Vec3 p, float u, float v, float color0, float color1, float color2, float alpha) {
        // Doubling once is enough because the array always holds at least VERTEX floats, so a
        // single growth covers the nine new ones.
        if (this.size + VERTEX > this.data.length) {
            this.data = Arrays.copyOf(this.data, this.data.length * 2);
        }
        float[] d = this.data;
        int o = this.size;
        // Subtracting the camera position before narrowing to float keeps the values small, which
        // preserves precision far from the world origin.
        d[o] = (float) (p.x - this.cam.x);
        d[o + 1] = (float) (p.y - this.cam.y);
        d[o + 2] = (float) (p.z - this.cam.z);
        d[o + 3] = u;
        d[o + 4] = v;
        d[o + 5] = color0;
        d[o + 6] = color1;
        d[o + 7] = color2;
        d[o + 8] = alpha;
        this.size = o + VERTEX;
    }

    /**
     * A quad whose corners may have independent alpha values. Every corner samples the texture
     * centre as its UV.
     */
    void quad(
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            float color0,
            float color1,
            float color2,
            float alphaA,
            float alphaB,
            float alphaC,
            float alphaD
    ) {
        // The fixed centre UV samples one spot of the glow texture, so the look of these quads
        // comes only from colour and per-corner alpha.
        vertex(a, 0.5f, 0.5f, color0, color1, color2, alphaA);
        vertex(b, 0.5f, 0.5f, color0, color1, color2, alphaB);
        vertex(c, 0.5f, 0.5f, color0, color1, color2, alphaC);
        vertex(d, 0.5f, 0.5f, color0, color1, color2, alphaD);
    }

    /** A quad carrying the real texture coordinates consumed by textured billboard rendering. */
    void textured(
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            float color0,
            float color1,
            float color2,
            float alpha
    ) {
        // Corners run bottom-left, bottom-right, top-right, top-left, with v of 1 at the bottom;
        // sprite passes its corners in this order.
        vertex(a, 0.0f, 1.0f, color0, color1, color2, alpha);
        vertex(b, 1.0f, 1.0f, color0, color1, color2, alpha);
        vertex(c, 1.0f, 0.0f, color0, color1, color2, alpha);
        vertex(d, 0.0f, 0.0f, color0, color1, color2, alpha);
    }

    void sprite(Vec3 at, double size, float color0, float color1, float color2, float alpha) {
        // size is a half-extent, so the sprite spans twice size along each camera axis; for
        // example, size 0.5 gives a square one block wide.
        Vec3 rx = this.right.scale(size);
        Vec3 uy = this.up.scale(size);
        textured(
                at.subtract(rx).subtract(uy),
                at.add(rx).subtract(uy),
                at.add(rx).add(uy),
                at.subtract(rx).add(uy),
                color0,
                color1,
                color2,
                alpha
        );
    }

    void billboard(Vec3 at, double size, float color0, float color1, float color2, float alpha) {
        // Nearly invisible or non-positive-size billboards are dropped and add no vertices.
        if (alpha <= 0.002f || size <= 0.0) {
            return;
        }
        sprite(at, size, color0, color1, color2, alpha);
    }

    /** A camera-facing ray that narrows from the given width at {@code from} to a point at {@code to}. */
    void ray(
            Vec3 from,
            Vec3 to,
            double width,
            float color0,
            float color1,
            float color2,
            float alphaFrom,
            float alphaTo
    ) {
        // Crossing the ray direction with the view vector gives a direction perpendicular to both,
        // so the quad faces the viewer. This direction vanishes when the ray has zero length or
        // points along the line of sight, hence the early return.
        Vec3 side = to.subtract(from).cross(from.subtract(this.cam));
        if (side.lengthSqr() < 1.0e-10) {
            return;
        }
        side = side.normalize().scale(width);
        // Passing to twice collapses the far edge to a point, so the quad is drawn as a triangle.
        quad(
                from.add(side),
                from.subtract(side),
                to,
                to,
                color0,
                color1,
                color2,
                alphaFrom,
                alphaFrom,
                alphaTo,
                alphaTo
        );
    }

    /** A tapered path through the trail points, widest and brightest around its middle. */
    void ribbon(Vec3[] trail, double width, float color0, float color1, float color2, float alpha) {
        for (int t = 0; t < trail.length - 1; t++) {
            Vec3 a = trail[t];
            Vec3 c = trail[t + 1];
            Vec3 side = c.subtract(a).cross(a.subtract(this.cam));
            if (side.lengthSqr() < 1.0e-10) {
                continue;
            }
            side = side.normalize();
            // k falls from 1 at the first point to 0 at the last, so sin(PI*k) is 0 at both ends
            // and 1 in the middle. With five points the weights are 0, 0.71, 1, 0.71, 0. Width
            // never drops below 30 percent of width, while alpha fades to zero at the ends. A
            // trail with fewer than two points draws nothing.
            float k0 = 1.0f - (float) t / (trail.length - 1);
            float k1 = 1.0f - (float) (t + 1) / (trail.length - 1);
            float w0 = (float) Math.sin(Math.PI * k0);
            float w1 = (float) Math.sin(Math.PI * k1);
            Vec3 s0 = side.scale(width * (0.30 + 0.70 * w0));
            Vec3 s1 = side.scale(width * (0.30 + 0.70 * w1));
            // The corner order walks around the segment, so the four vertices form a quad whose
            // edges do not cross.
            quad(
                    a.add(s0), a.subtract(s0), c.subtract(s1), c.add(s1),
                    color0,
                    color1,
                    color2,
                    alpha * w0,
                    alpha * w0,
                    alpha * w1,
                    alpha * w1
            );
        }
    }

    void draw() {
        if (this.size == 0) {
            return;
        }
        // Make sure the glow texture is available before it is bound.
        WarpTextures.ensureReady();
        float[] d = this.data;
        RenderType type = WarpRenderTypes.additive(WarpTextures.GLOW);
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer buffer = buffers.getBuffer(type);
        for (int o = 0; o < this.size; o += VERTEX) {
            buffer.addVertex(d[o], d[o + 1], d[o + 2])
                    .setUv(d[o + 3], d[o + 4])
                    .setColor(d[o + 5], d[o + 6], d[o + 7], d[o + 8]);
        }
        // Ending the batch for this type draws the buffered geometry now rather than at the buffer
        // source's later flush.
        buffers.endBatch(type);
    }
}
