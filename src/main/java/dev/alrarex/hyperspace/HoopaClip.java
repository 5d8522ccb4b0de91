package dev.alrarex.hyperspace;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.alrarex.Packets;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class HoopaClip {

    /** An infinite clip plane; capped at 60s so a lost clearing packet cannot strand it. */
    private record Plane(Vec3 point, Vec3 normal, long until) {
    }

    /**
     * Planes are keyed by entity id. An entry lives until a clearing packet arrives or game time
     * passes its until.
     */
    private static final Map<Integer, Plane> planes = new HashMap<>();
    /**
     * 60 seconds at 20 ticks per second is 1200 ticks.
     */
    private static final long LONGEST = 60 * 20L;

    /** Per-frame clip plane {px,py,pz,nx,ny,nz}, camera-relative, or null when nothing clips. */
    private static float[] current;
    /**
     * The source handed out by wrap for the entity being rendered. end flushes it and then drops
     * it.
     */
    private static ClipSource source;

    public static void register() {
        Packets.onClient(HoopaSummon.Clip.TYPE, payload -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            if (!payload.on()) {
                planes.remove(payload.entity());
                return;
            }
            // With a unit normal, the d computed in addVertex is a distance in blocks rather than
            // a scaled one.
            Vec3 normal = new Vec3(payload.nx(), payload.ny(), payload.nz()).normalize();
            // A repeat packet for the same entity replaces its plane and restarts its expiry.
            planes.put(payload.entity(), new Plane(new Vec3(payload.x(), payload.y(), payload.z()), normal, mc.level.getGameTime() + LONGEST));
        });

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) {
                // With no level there is no game time to expire against, so every plane is
                // dropped.
                planes.clear();
                return;
            }
            long now = mc.level.getGameTime();
            planes.values().removeIf(p -> p.until < now);
        });
    }

    /** Called per entity before it renders its body. {@code camera} is the level-space camera position. */
    public static void begin(Entity entity, Vec3 camera) {
        // Reset first, so an entity without a plane never clips against the previous entity's
        // plane.
        current = null;
        if (planes.isEmpty() || entity == null) return;
        Plane plane = planes.get(entity.getId());
        if (plane == null) return;
        // The vertices arrive camera-relative, so the point is shifted by the camera. The
        // subtraction is done in double before narrowing to float.
        current = new float[]{
                (float) (plane.point.x - camera.x),
                (float) (plane.point.y - camera.y),
                (float) (plane.point.z - camera.z),
                (float) plane.normal.x,
                (float) plane.normal.y,
                (float) plane.normal.z
        };
    }

    /** Flushes any pending vertices and clears the per-frame state. */
    public static void end() {
        // The last quad of each consumer is held back until a fifth vertex or a flush, so it must
        // be written out here.
        if (source != null) source.flush();
        source = null;
        current = null;
    }

    /** The buffer source the renderer should hand the model, or {@code buffers} untouched when nothing clips. */
    public static MultiBufferSource wrap(MultiBufferSource buffers) {
        if (current == null) return buffers;
        // A fresh source is made for each wrap, bound to this entity's plane.
        source = new ClipSource(buffers, current);
        return source;
    }

    private static class ClipSource implements MultiBufferSource {

        private final MultiBufferSource buffers;
        private final float[] plane;
        private ClipConsumer last;

        ClipSource(MultiBufferSource buffers, float[] plane) {
            this.buffers = buffers;
            this.plane = plane;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // The previous consumer may still hold a quad. It must reach its own buffer before
            // another buffer is handed out.
            flush();
            VertexConsumer buffer = buffers.getBuffer(type);
            // Only entity-format quad buffers are clipped; everything else passes through untouched.
            if (type.mode() == VertexFormat.Mode.QUADS && type.format() == DefaultVertexFormat.NEW_ENTITY) {
                last = new ClipConsumer(buffer, plane);
                return last;
            }
            return buffer;
        }

        void flush() {
            if (last != null) last.flush();
            last = null;
        }
    }

    /**
     * Collects vertices four at a time and clips each quad against the plane, keeping the side the normal points to.
     *
     * A quad entirely in front is passed through untouched, one entirely behind is dropped, and a cut one is re-emitted as
     * the clipped polygon, split into quads (degenerate where needed). New vertices on the cut take position, UV0 and colour
     * interpolated along the edge and the remaining attributes from the endpoint in front.
     */
    static class ClipConsumer implements VertexConsumer {

        /**
         * Bit flags recording which attributes were set, so put replays only those.
         */
        private static final int COLOR = 1;
        private static final int UV0 = 2;
        private static final int UV1 = 4;
        private static final int UV2 = 8;
        private static final int NORMAL = 16;

        private final VertexConsumer out;
        private final float px;
        private final float py;
        private final float pz;
        private final float nx;
        private final float ny;
        private final float nz;

        /** Attributes as they were set, plus the signed distance to the plane. */
        private static class V {
            float x;
            float y;
            float z;
            float u;
            float v;
            float nx;
            float ny;
            float nz;
            float d;
            int color = 0xFFFFFFFF;
            int uv1;
            int uv2;
            int mask;

            void copy(V o) {
                x = o.x;
                y = o.y;
                z = o.z;
                u = o.u;
                v = o.v;
                nx = o.nx;
                ny = o.ny;
                nz = o.nz;
                d = o.d;
                color = o.color;
                uv1 = o.uv1;
                uv2 = o.uv2;
                mask = o.mask;
            }
        }

        private final V[] quad = {new V(), new V(), new V(), new V()};
        // Four vertices against a plane yield at most five.
        private final V[] poly = new V[8];
        private int count;
        /**
         * The vertex receiving the set calls. It is null before the first addVertex and after emit
         * or flush, so stray setters are ignored.
         */
        private V at;

        ClipConsumer(VertexConsumer out, float[] plane) {
            this.out = out;
            this.px = plane[0];
            this.py = plane[1];
            this.pz = plane[2];
            this.nx = plane[3];
            this.ny = plane[4];
            this.nz = plane[5];
            for (int i = 0; i < poly.length; i++) poly[i] = new V();
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // A fifth vertex starts a new quad; the finished one goes out first.
            if (count == 4) emit();
            at = quad[count++];
            at.mask = 0;
            at.color = 0xFFFFFFFF;
            at.x = x;
            at.y = y;
            at.z = z;
            // The signed distance, positive on the side the normal points to. Example: point
            // (0,0,0) with normal (0,1,0) gives a vertex at y=2 a d of 2.
            at.d = (x - px) * nx + (y - py) * ny + (z - pz) * nz;
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Packs as ARGB. Example: r=255, g=0, b=0, a=128 gives 0x80FF0000.
            return setColor((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF);
        }

        @Override
        public VertexConsumer setColor(int argb) {
            if (at != null) {
                at.color = argb;
                at.mask |= COLOR;
            }
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            if (at != null) {
                at.u = u;
                at.v = v;
                at.mask |= UV0;
            }
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            if (at != null) {
                // u takes the low 16 bits and v the high ones. put splits them back the same way.
                at.uv1 = u & 0xFFFF | v << 16;
                at.mask |= UV1;
            }
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            if (at != null) {
                at.uv2 = u & 0xFFFF | v << 16;
                at.mask |= UV2;
            }
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            if (at != null) {
                at.nx = x;
                at.ny = y;
                at.nz = z;
                at.mask |= NORMAL;
            }
            return this;
        }

        void flush() {
            // A full quad is clipped; a partial one is passed through as is.
            if (count == 4) emit();
            for (int i = 0; i < count; i++) put(quad[i]);
            count = 0;
            at = null;
        }

        private void emit() {
            // Reset before output. put writes to out, never back into this consumer.
            count = 0;
            at = null;

            boolean anyIn = false;
            boolean anyOut = false;
            for (V v : quad) {
                // A d of exactly 0 counts as in front, so a quad lying on the plane is kept.
                if (v.d >= 0) anyIn = true;
                else anyOut = true;
            }

            // Every vertex is behind the plane, so the quad is dropped.
            if (!anyIn) return;

            if (!anyOut) {
                // Entirely in front of the plane: pass through untouched.
                for (V v : quad) put(v);
                return;
            }

            // Cut: walk the edges, keeping vertices in front and adding the point where an edge crosses the plane.
            int n = 0;
            for (int i = 0; i < 4; i++) {
                V a = quad[i];
                V b = quad[(i + 1) % 4];
                if (a.d >= 0) poly[n++].copy(a);
                // The endpoints' signs differ here, so the divisor is never zero. Example: a.d=2,
                // b.d=-1 gives t=2/3, the point where d reaches 0.
                if ((a.d >= 0) != (b.d >= 0)) lerp(poly[n++], a, b, a.d / (a.d - b.d));
            }

            // A cut quad yields 3, 4 or 5 points: one vertex in front gives a triangle, three in
            // front give a pentagon.
            if (n < 3) return;
            put(poly[0]);
            put(poly[1]);
            put(poly[2]);
            // A triangle repeats its third point to fill out the quad.
            put(poly[n >= 4 ? 3 : 2]);
            if (n == 5) {
                // A pentagon needs a second, degenerate quad for its last triangle.
                put(poly[0]);
                put(poly[3]);
                put(poly[4]);
                put(poly[4]);
            }
        }

        /** The point at {@code t} along a-b, taking the non-interpolated attributes from the endpoint in front. */
        private static void lerp(V into, V a, V b, float t) {
            // Normals, UV1, UV2 and the set-attribute mask come from the endpoint in front.
            V keep = a.d >= 0 ? a : b;
            into.copy(keep);
            into.x = a.x + (b.x - a.x) * t;
            into.y = a.y + (b.y - a.y) * t;
            into.z = a.z + (b.z - a.z) * t;
            into.u = a.u + (b.u - a.u) * t;
            into.v = a.v + (b.v - a.v) * t;
            into.color = mix(a.color, b.color, t);
            // The new vertex lies on the plane.
            into.d = 0;
        }

        /**
         * Interpolates each 8-bit channel separately, rounding. Example: alpha 0xFF toward 0x00 at
         * t=0.5 gives 127.5, which rounds to 128.
         */
        private static int mix(int a, int b, float t) {
            int out = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                int ca = a >>> shift & 0xFF;
                int cb = b >>> shift & 0xFF;
                out |= Math.round(ca + (cb - ca) * t) << shift;
            }
            return out;
        }

        /**
         * addVertex must come first; the attributes then apply to that vertex.
         */
        private void put(V v) {
            out.addVertex(v.x, v.y, v.z);
            if ((v.mask & COLOR) != 0) out.setColor(v.color);
            if ((v.mask & UV0) != 0) out.setUv(v.u, v.v);
            if ((v.mask & UV1) != 0) out.setUv1(v.uv1 & 0xFFFF, v.uv1 >>> 16);
            if ((v.mask & UV2) != 0) out.setUv2(v.uv2 & 0xFFFF, v.uv2 >>> 16);
            if ((v.mask & NORMAL) != 0) out.setNormal(v.nx, v.ny, v.nz);
        }
    }
}
