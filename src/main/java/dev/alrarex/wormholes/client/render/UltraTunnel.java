package dev.alrarex.wormholes.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.alrarex.wormholes.client.RideClient;
import dev.alrarex.wormholes.ride.WarpTunnel;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * The warp tunnel seen during a ride.
 *
 * <p>The tube is a faceted mesh displaced along its length by the procedural bends, with
 * per-vertex colour. On top of the tube:</p>
 *
 * <ul>
 *   <li>a near-field smoke layer;</li>
 *   <li>a mid-field nebula layer with teal patches;</li>
 *   <li>distant bands of denser cloud;</li>
 *   <li>faint light arcs;</li>
 *   <li>a deep star field;</li>
 *   <li>star motes borne on the flow and streaks past your face;</li>
 *   <li>the far end of the tube, capped by a dark square.</li>
 * </ul>
 */
final class UltraTunnel {

    /** Near end of the tube, before the hold-back is added. */
    private static final float Z_NEAR = -50f;

    /** Facets around the ring and ring rows along the length. */
    private static final int SIDES = 36;
    private static final int STEPS = 22;

    /**
     * One extra entry so index SIDES repeats index 0 and the last facet closes the ring without a
     * modulo.
     */
    private static final float[] COS = new float[SIDES + 1];
    private static final float[] SIN = new float[SIDES + 1];
    static {
        for (int i = 0; i <= SIDES; i++) {
            COS[i] = Mth.cos(i * Mth.TWO_PI / SIDES);
            SIN[i] = Mth.sin(i * Mth.TWO_PI / SIDES);
        }
    }

    /** Colour of the square capping the far end. */
    private static final float[] MIDDLE = {0.008f, 0.008f, 0.026f};

    /** Patch colour per mount, indexed by the mount's ordinal. */
    private static final float[][] PATCH = {
            {0.42f, 0.10f, 0.40f},
            {0.50f, 0.16f, 0.22f},
            {0.46f, 0.08f, 0.44f},
            {0.42f, 0.30f, 0.30f}
    };

    /** Base cloud colours: mid-field nebula, near-field smoke. */
    static final float[][] CLOUDS = {{0.09f, 0.13f, 0.44f}, {0.26f, 0.26f, 0.78f}};

    /** Quad-buffer plumbing: binds a texture + blend per stream. */
    interface Batch {
        VertexConsumer begin(ResourceLocation texture, boolean additive);
        void end(VertexConsumer c);
    }

    /** Fills {@code c} (rgba, preset to white) with a wall's colour at ring position {@code u} and depth {@code z}. */
    private interface Shade { void at(float u, float z, float[] c); }

    private final Batch batch;
    private final Matrix4f pose;
    private final float time;
    private final float pt;

    /** Distance to the far end of the tube. */
    private final float length;
    /** How far the tube reaches back past the near plane. */
    private final float heldBack;

    /** The flythrough's aim offset; walls, streaks and the middle all shift together. */
    private final float offX;
    private final float offY;

    /** The mount's patch colour for this ride. */
    private final float[] patch;
    /** Faster punches through more: the wall densifies and brightens up to the boost line. */
    private final float boost;
    /** Distance travelled along the ride. */
    private final double progress;

    /** Draws the whole tunnel: the far end, the walls, the motes, then the streaks. */
    static void draw(Batch batch, Matrix4f atRide, float time, float partialTick,
                     float length, float heldBack) {
        // The opaque far cap goes first so the blended layers drawn after it show over it; motes
        // and streaks come last so they sit on top of the walls.
        UltraTunnel t = new UltraTunnel(batch, atRide, time, partialTick, length, heldBack);
        t.middle();
        t.walls();
        t.motes();
        t.streaks();
    }

    private UltraTunnel(Batch batch, Matrix4f pose, float time, float partialTick,
                        float length, float heldBack) {
        this.batch = batch;
        this.pose = pose;
        this.time = time;
        this.pt = partialTick;
        this.length = length;
        this.heldBack = heldBack;
        this.progress = RideClient.progress(partialTick);
        this.offX = RideClient.offX(partialTick);
        this.offY = RideClient.offY(partialTick);
        this.patch = PATCH[RideClient.mount().ordinal()];
        // Speed 1.6 gives boost 0 and 2.9 gives 1; e.g. speed 2.25 gives 0.5. Values outside that
        // range clamp.
        this.boost = Mth.clamp((RideClient.speed(partialTick) - 1.6f) / 1.3000001f,
                0f, 1f);
    }

    /** Smooth Hermite ramp from 0 at {@code a} to 1 at {@code b}. */
    private static float smoothstep(float a, float b, float x) {
        float t = Mth.clamp((x - a) / (b - a), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Fractional part, always in 0..1, also for negatives: -0.25 gives 0.75.
     */
    private static float wrap(float v) { return v - Mth.floor(v); }

    /** Fog hold-back shared by every tube surface. */
    private float nearFade(float z) { return Mth.clamp(1f + (z + heldBack) / 40f, 0f, 1f); }

    /**
     * The tube surface's depth response: clear and light near camera, darkening toward the
     * far end so the patches there fade into the tunnel.
     */
    private float lit(float z) { return 0.05f + 0.95f * (1f - smoothstep(0.35f, 1f, z / length)); }

    /** Walls taper toward the far end, down to half the radius. */
    private float taper(float z) {
        // Never widens in front of the camera: z at or below 0 keeps the full radius; at half the
        // length it is 0.875.
        float t = Math.max(0f, z / length);
        return 1f - 0.5f * t * t;
    }

    // --- The middle, as seen from inside --------------------------------------------------

    /** The far end of the tube: a dark square capping it. */
    private void middle() {
        VertexConsumer vc = batch.begin(UltraTunnelTextures.PLAIN, false);
        // Half-size 40 covers the tube's end, where even the widest 56 radius has tapered to 28.
        square(vc, WarpTunnel.bendX(length, time) - offX, WarpTunnel.bendY(length, time) - offY,
                length, 40f, MIDDLE[0], MIDDLE[1], MIDDLE[2], 1f);
        batch.end(vc);
    }

    // --- The tube ------------------------------------------------------------------------

    private void walls() {
        // Near-field smoke, tinted toward the mount's patch colour where the patches show.
        wall(UltraTunnelTextures.SMOKE, false, 56f, 3, 120f, 0.6f, 0.011f, 1 / 1100f,
                (u, z, c) -> {
                    float d = lit(z), m = patches(u, z, 0f);
                    set(c, Mth.lerp(m, CLOUDS[1][0], patch[0] * 1.6f) * d,
                            Mth.lerp(m, CLOUDS[1][1], patch[1] * 1.6f) * d,
                            Mth.lerp(m, CLOUDS[1][2], patch[2] * 1.8f) * d,
                            nearFade(z));
                });

        // Mid-field nebula, with patches of teal away from the mount-coloured ones.
        wall(WarpTextures.CLOUD, false, 44f, 4, 90f, 0.8f, -0.005f, 1 / 480f,
                (u, z, c) -> {
                    float d = lit(z), m = patches(u, z, 1.7f), teal = patches(u, z, 4.4f) * (1f - m);
                    set(c, Mth.lerp(teal, Mth.lerp(m, CLOUDS[0][0], patch[0] * 1.3f), 0.07f) * d,
                            Mth.lerp(teal, Mth.lerp(m, CLOUDS[0][1], patch[1] * 1.3f), 0.38f) * d,
                            Mth.lerp(teal, Mth.lerp(m, CLOUDS[0][2], patch[2] * 1.4f), 0.52f) * d,
                            0.8f * nearFade(z));
                });

        // Distant bands: additive cloud deeper in the tunnel, surging with the boost.
        wall(WarpTextures.CLOUD, true, 40f, 3, 70f, 1.0f, 0.006f, -1 / 620f,
                (u, z, c) -> {
                    float m = patches(u, z, 1.7f);
                    float surge = boost * (0.5f + 0.5f * Mth.sin(z * 0.06f + time * 0.4f));
                    float intensity = 0.20f + 0.16f * m + 0.30f * surge;
                    set(c, Mth.lerp(m, 0.16f, patch[0] * 1.6f), Mth.lerp(m, 0.26f, patch[1] * 1.6f),
                            Mth.lerp(m, 0.75f, patch[2] * 1.6f),
                            intensity * nearFade(z) * lit(z) * smoothstep(-10f, 60f, z));
                });

        // Light arcs, brightening with the boost.
        wall(UltraTunnelTextures.ARCS, true, 38f, 4, 80f, 0.9f, 0.006f, 1 / 700f,
                (u, z, c) -> set(c, 0.28f, 0.42f, 0.85f,
                        (0.09f + 0.20f * boost) * nearFade(z) * lit(z) * smoothstep(0f, 80f, z)));

        // Deep-field stars, faded out with depth (additive: black adds nothing).
        wall(WarpTextures.STARFIELD, true, 36f, 6, 50f, 1.3f, 0.002f, 1 / 800f,
                (u, z, c) -> set(c, 0.80f, 0.88f, 1.0f,
                        0.50f * nearFade(z) * (1f - smoothstep(90f, 240f, z))));
    }

    /**
     * One tube surface: a ring of quads per row, following the tunnel's bends and tapering
     * toward the far end, coloured per vertex by {@code shade}.
     *
     * @param texture  the layer's texture
     * @param additive whether the layer is blended additively
     * @param radius   base tube radius before the taper
     * @param uScale   texture tiles around the ring
     * @param vScale   length of one texture tile along the tube
     * @param scroll   how fast the texture slides along with ride progress
     * @param twist    texture turns per unit of depth
     * @param spin     texture turns around the ring per unit of time
     * @param shade    colour of a vertex at its ring position and depth
     */
    private void wall(ResourceLocation texture, boolean additive, float radius, int uScale,
                      float vScale, float scroll, float twist, float spin, Shade shade) {
        VertexConsumer vc = batch.begin(texture, additive);
        float spun = wrap(time * spin);
        float nearZ = Z_NEAR - heldBack;
        // The modulo runs in double before the cast so a large progress keeps its fraction; wrap
        // then folds the negative remainders that % can return.
        float vOff = wrap((float) (progress * scroll / vScale % 1.0));

        // Two row buffers: each row is shaded once and reused as the far edge of the next quad
        // strip after the swap.
        float[] colA = new float[4 * (SIDES + 1)];
        float[] colB = new float[4 * (SIDES + 1)];
        float[] tmp = new float[4];

        // The far end is shaded up front as the first row B; the loop then walks toward the
        // camera.
        float zB = length;
        shadeRow(shade, zB, spun, colB, tmp);

        for (int r = STEPS - 1; r >= 0; r--) {       // ring rows from the far end to the glass
            // Rows spaced by a power of 1.5: denser near the camera, sparser far away.
            float zA = nearZ + (length - nearZ) * (float) Math.pow((float) r / STEPS, 1.5);
            shadeRow(shade, zA, spun, colA, tmp);

            float cxA = WarpTunnel.bendX(zA, time) - offX, cyA = WarpTunnel.bendY(zA, time) - offY;
            float cxB = WarpTunnel.bendX(zB, time) - offX, cyB = WarpTunnel.bendY(zB, time) - offY;
            float rA = radius * taper(zA), rB = radius * taper(zB);
            float vA = zA / vScale + vOff, vB = zB / vScale + vOff;
            float uA = spun * uScale + zA * twist, uB = spun * uScale + zB * twist;

            // Each quad runs A(i), A(i+1), B(i+1), B(i); the colour offsets j and j + 4 must
            // follow the same order.
            for (int i = 0; i < SIDES; i++) {
                float f0 = i * uScale / (float) SIDES;
                float f1 = (i + 1) * uScale / (float) SIDES;
                int j = i * 4;
                vc.addVertex(pose, cxA + COS[i] * rA, cyA + SIN[i] * rA, zA).setUv(f0 + uA, vA)
                        .setColor(colA[j], colA[j + 1], colA[j + 2], colA[j + 3]);
                vc.addVertex(pose, cxA + COS[i + 1] * rA, cyA + SIN[i + 1] * rA, zA).setUv(f1 + uA, vA)
                        .setColor(colA[j + 4], colA[j + 5], colA[j + 6], colA[j + 7]);
                vc.addVertex(pose, cxB + COS[i + 1] * rB, cyB + SIN[i + 1] * rB, zB).setUv(f1 + uB, vB)
                        .setColor(colB[j + 4], colB[j + 5], colB[j + 6], colB[j + 7]);
                vc.addVertex(pose, cxB + COS[i] * rB, cyB + SIN[i] * rB, zB).setUv(f0 + uB, vB)
                        .setColor(colB[j], colB[j + 1], colB[j + 2], colB[j + 3]);
            }
            float[] tc = colA; colA = colB; colB = tc;

            zB = zA;
        }
        batch.end(vc);
    }

    /** One ring row's colour at every vertex, clamped to 0..1. */
    private static void shadeRow(Shade shade, float z, float spun, float[] row, float[] c) {
        for (int i = 0; i <= SIDES; i++) {
            // Reset to white each vertex, as the Shade contract requires, so values left by the
            // previous vertex never leak.
            c[0] = c[1] = c[2] = c[3] = 1f;
            // i % SIDES makes the closing vertex shade with the same u as vertex 0, so the seam
            // colours match.
            shade.at(i % SIDES / (float) SIDES + spun, z, c);
            for (int j = 0; j < 4; j++)
                row[i * 4 + j] = Mth.clamp(c[j], 0f, 1f);
        }
    }

    private static void set(float[] c, float r, float g, float b, float a) {
        c[0] = r; c[1] = g; c[2] = b; c[3] = a;
    }

    /**
     * Soft-edged patches from a threshold on summed sines around the ring, drifting with
     * ride progress. {@code spin} offsets the phases so each layer gets its own patches.
     */
    private float patches(float u, float z, float spin) {
        // Reduced in double before the cast so the float phase stays small enough to keep sine
        // precision on long rides.
        float w = (float) ((z + progress) % 100000.0);
        float a = u * Mth.TWO_PI;
        float f = Mth.sin(a + w * 0.011f + spin)
                + 0.8f * Mth.sin(2f * a - w * 0.017f + spin * 2.3f)
                + 0.6f * Mth.sin(3f * a + w * 0.029f + spin * 0.7f);
        // The sine sum spans about -2.4..2.4; only its top part rises into a patch.
        return smoothstep(0.6f, 1.9f, f);
    }

    // --- Motes and streaks ---------------------------------------------------------------

    private void motes() {
        VertexConsumer vc = batch.begin(WarpTextures.STAR, true);
        final float spacing = 4.5f;
        final float range = 240f;
        // Motes sit in fixed slots along the ride; each slot's hash places one mote in it.
        int first = Mth.floor((progress + Z_NEAR - heldBack) / spacing);
        int last  = Mth.floor((progress + range - 50f)       / spacing);
        for (int i = first; i <= last; i++) {
            // The same seed and slot always give the same mote, so motes stay put as progress
            // moves past them.
            long h = mix(RideClient.seed() ^ (i * 0x9E3779B97F4A7C15L));
            float z = (float) (i * spacing + part(h, 0) * spacing - progress);
            float ang = part(h, 1) * Mth.TWO_PI;
            // The square root spreads radii evenly over the ring's area, from 10 to 32.
            float r = 10f + 22f * Mth.sqrt(part(h, 2));   // a tube of flow around the axis
            float size = (0.14f + 0.18f * part(h, 3)) * 2.2f;
            float fade = nearFade(z) * (1f - smoothstep(90f, 185f, z));
            float a = fade * (0.45f + 0.40f * part(h, 4));
            // Motes this faint are skipped to save vertices.
            if (a < 0.02f) continue;
            float x = WarpTunnel.bendX(z, time) - offX + Mth.cos(ang + time * 0.002f) * r;
            float y = WarpTunnel.bendY(z, time) - offY + Mth.sin(ang + time * 0.002f) * r;
            square(vc, x, y, z, size, 0.35f, 0.85f, 0.95f, a);
        }
        batch.end(vc);
    }

    /**
     * s is a half-size: the square spans 2s on each side.
     */
    private void square(VertexConsumer vc, float cx, float cy, float z, float s,
                        float r, float g, float b, float a) {
        vc.addVertex(pose, cx - s, cy - s, z).setUv(0, 1).setColor(r, g, b, a);
        vc.addVertex(pose, cx + s, cy - s, z).setUv(1, 1).setColor(r, g, b, a);
        vc.addVertex(pose, cx + s, cy + s, z).setUv(1, 0).setColor(r, g, b, a);
        vc.addVertex(pose, cx - s, cy + s, z).setUv(0, 0).setColor(r, g, b, a);
    }

    /**
     * Streaks past your face: each one keeps its radius and angle around the tunnel axis,
     * its depth interpolated from the tick before, and stretches along the tube with speed.
     */
    private void streaks() {
        VertexConsumer vc = batch.begin(UltraTunnelTextures.PLAIN, true);
        // 1 at speed 1.6, the speed where boost starts.
        float shear = RideClient.speed(pt) / 1.6f;
        float vis = 0.42f + 0.58f * boost;      // streaks belong to the punched state
        for (RideClient.Streak s : RideClient.streaks()) {
            float z = Mth.lerp(RideClient.travelled(pt), s.prevZ, s.z);
            if (z > length) continue;                               // beyond the far end

            // At boost 0 and speed 1.6 a streak extends 0.168 of its length; at speed 2.9 and
            // boost 1 about 1.12.
            float z1 = z + s.length * 0.28f * shear * (0.6f + 1.6f * boost);
            float a = vis * s.brightness
                    * smoothstep(-6f, 18f, z)           // fade in BEHIND the glass, not on it
                    * (1f - smoothstep(0.3f, 0.75f, z / length));
            if (a < 0.02f) continue;

            float ca = Mth.cos(s.angle), sa = Mth.sin(s.angle);
            float w = s.width * (0.42f + 0.22f * boost);    // a touch bolder when punched
            float x0 = WarpTunnel.bendX(z, time) - offX + ca * s.radius;
            float y0 = WarpTunnel.bendY(z, time) - offY + sa * s.radius;
            float x1 = WarpTunnel.bendX(z1, time) - offX + ca * s.radius;
            float y1 = WarpTunnel.bendY(z1, time) - offY + sa * s.radius;

            // At right angles to the radial direction, so width lies around the ring and length
            // runs along the tube.
            float px = -sa * w, py = ca * w;    // perpendicular width
            // The near end also keeps a lighter tint than the far end.
            float a0 = a, a1 = a * 0.35f;   // bright at the near end, faint at the far end
            vc.addVertex(pose, x0 - px, y0 - py, z).setUv(0, 0).setColor(0.7f, 0.85f, 1f, a0);
            vc.addVertex(pose, x0 + px, y0 + py, z).setUv(1, 0).setColor(0.7f, 0.85f, 1f, a0);
            vc.addVertex(pose, x1 + px, y1 + py, z1).setUv(1, 1).setColor(0.5f, 0.7f, 1f, a1);
            vc.addVertex(pose, x1 - px, y1 - py, z1).setUv(0, 1).setColor(0.5f, 0.7f, 1f, a1);
        }
        batch.end(vc);
    }

    // --- Shared hashing for the deterministic particle fields -----------------------------

    private static long mix(long z) {
        // Scrambles every input bit into every output bit so neighbouring slot indices give
        // unrelated values.
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** A value in 0..1 from hash {@code h}, distinct per {@code col}. */
    private static float part(long h, int col) {
        // The top 24 bits over 2^24 give a value in 0..1 (1 excluded) that a float holds exactly.
        return (mix(h + col * 0xD1B54A32D192ED03L) >>> 40) / (float) (1 << 24);
    }
}
