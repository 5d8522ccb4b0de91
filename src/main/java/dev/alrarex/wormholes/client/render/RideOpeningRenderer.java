/*
 * Builds the geometry of a tunnel opening each frame as coloured quads, written into vertex
 * consumers that a caller-supplied Batch hands out per pass key. render places everything in
 * opening units around the camera. It draws the tail behind the mouth first, then the cone wall
 * and the streaks, but those two only while the mouth is still ahead of the camera. RideOpening's
 * mouth, scale, nearEnd and smooth functions of the frame drive every layer, so each one fades in
 * and out over fixed frame windows. Quads go through the Cone record or the bar and disc helpers
 * into vertex, reading tables the static block fills once. Every begin in this class is matched by
 * an end on the same consumer.
 */
package dev.alrarex.wormholes.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.alrarex.wormholes.client.RideOpening;

import java.util.Random;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Draws the ride's opening: a receding cone of wall, bands, curtains, rays and
 * rings in front of the mouth, the tapering tail behind it, and the streaks
 * flying past the camera.
 */
public final class RideOpeningRenderer {

    /** The pass-kind keys the caller must accept (see {@link Batch#begin}). */
    public static final int SOLID = 0;
    public static final int WALL = 1;
    public static final int BANDS = 2;
    public static final int CURTAINS = 3;
    public static final int SPARKLES = 4;
    public static final int SMOKE = 5;
    /**
     * wall draws RUSH_WALL instead of, or on top of, WALL while the wall stretches (see the
     * cross-fade there).
     */
    public static final int RUSH_WALL = 6;

    /** Side divisions of the cone. */
    private static final int SIDES = 144;

    /**
     * snap rounds offsets to whole 1/COLUMNS steps, and rings wraps the texture ROWS / BAND_ROWS =
     * 9.6 times over the cone's unit depth. HALVES is twice COLUMNS, so each column holds two
     * strip slots.
     */
    public static final int COLUMNS = 192;
    public static final int ROWS = 192;
    private static final int HALVES = 384;

    // Unit circle tables for the cone's sides and for the half-column strips.
    private static final float[] SIDE_COS = new float[SIDES + 1];
    /**
     * Each table has one extra entry repeating angle 2π, so the i + 1 and half + 1 lookups for the
     * last division stay in bounds.
     */
    private static final float[] SIDE_SIN = new float[SIDES + 1];
    private static final float[] HALF_COS = new float[HALVES + 1];
    private static final float[] HALF_SIN = new float[HALVES + 1];

    /** Largest radius ratio a single cone piece may span. */
    private static final float TAPER = 1.16f;
    /** How many eye radii of wall reach behind the camera. */
    private static final float BEHIND = 6.0f;
    private static final int LINES = 24;
    private static final int BAND_ROWS = 20;
    private static final float BAND_DRIFT = 0.0015f;
    /**
     * Negative, so the rush layer's texture offset decreases as faster(frame) grows.
     */
    private static final float RUSH_SPEED = -4.5e-06f;

    /**
     * Ray tables, filled once by index in the static block: start half-column, width in
     * half-columns, ease (radius fraction), start depth and length as fractions of nearEnd,
     * brightness and colour.
     */
    private static final int RAYS = 150;
    private static final float[] LINE_LIGHT = new float[LINES];
    private static final int[] RAY_COLUMN = new int[RAYS];
    private static final int[] RAY_WIDTH = new int[RAYS];
    private static final float[] RAY_OUT = new float[RAYS];
    private static final float[] RAY_AT = new float[RAYS];
    private static final float[] RAY_LENGTH = new float[RAYS];
    private static final float[] RAY_LIGHT = new float[RAYS];
    private static final float[][] RAY_COLOUR = new float[RAYS][];

    /**
     * STREAK_WIDTH is a half-width, because bar spreads each quad by ± its width. FASTER is the
     * extra speed per frame once the speed-up has ramped over FASTER_OVER frames.
     */
    private static final int STREAKS = 46;
    private static final float STREAK_SPAN = 9000.0f;
    private static final float STREAK_SPEED = 190.0f;
    private static final float STREAK_WIDTH = 12.0f;
    private static final float FASTER = 330.0f;
    private static final float FASTER_OVER = 40.0f;
    private static final float[] STREAK_ANGLE = new float[STREAKS];
    private static final float[] STREAK_OUT = new float[STREAKS];
    private static final float[] STREAK_AT = new float[STREAKS];
    private static final float[] STREAK_LENGTH = new float[STREAKS];
    private static final float[][] STREAK_COLOUR = new float[STREAKS][];

    /** {position, r, g, b} breakpoints of the wall colour ladder. */
    private static final float[][] WALL_COLOURS = {
        {0.00f, 0.60f, 0.42f, 0.94f},
        {0.045f, 0.60f, 0.42f, 0.94f},
        {0.065f, 0.55f, 0.46f, 0.94f},
        {0.09f, 0.44f, 0.56f, 0.92f},
        {0.16f, 0.44f, 0.60f, 0.91f},
        {0.22f, 0.45f, 0.60f, 0.91f},
        {0.27f, 0.40f, 0.67f, 0.91f},
        {0.36f, 0.41f, 0.69f, 0.89f},
        {0.46f, 0.38f, 0.71f, 0.79f},
        {0.57f, 0.39f, 0.78f, 0.75f},
        {0.66f, 0.38f, 0.75f, 0.73f},
        {0.71f, 0.39f, 0.74f, 0.74f},
        {0.76f, 0.41f, 0.66f, 0.83f},
        {0.82f, 0.43f, 0.57f, 0.88f},
        {0.90f, 0.47f, 0.52f, 0.89f},
        {0.95f, 0.55f, 0.46f, 0.93f},
        {1.00f, 0.60f, 0.42f, 0.94f},
    };

    /**
     * Light colours picked by the seeded ray and streak tables. LIGHTS[2] is the most common ray
     * tint.
     */
    private static final float[][] LIGHTS = {
        {0.25f, 1.0f, 0.45f},
        {1.0f, 0.35f, 0.50f},
        {0.35f, 0.95f, 1.0f},
        {1.0f, 0.45f, 0.95f},
        {0.40f, 0.50f, 1.0f},
    };

    private static final float[] WHITE = {1, 1, 1};

    private static final float[] WALL_LIGHT = {0.94f, 0.94f, 0.94f};

    private static final float[] PALE = {0.92f, 0.94f, 1.0f};

    private static final float[] PINK = {1.0f, 0.90f, 1.0f};

    /**
     * INDIGO shades the solid rings in front of the mouth, and BLACK the closed tail's cap and
     * deep collar.
     */
    private static final float[] INDIGO = {0.10f, 0.08f, 0.26f};

    private static final float[] BLACK = {0.01f, 0.01f, 0.03f};

    /** {offset along the axis, radius, brightness}. */
    private static final float[][] TAIL = {
        {0f, 781.5f, 0.95f},
        {380f, 765.0f, 0.95f},
        {760f, 743.0f, 0.90f},
        {1150f, 692.0f, 0.70f},
        {1534f, 640.0f, 0.45f},
        {2010f, 535.0f, 0.25f},
        {2491f, 430.0f, 0.0f},
    };

    /** The tail's far end, measured from the mouth. */
    private static final float TAIL_END = 2491f;

    /**
     * Per-channel tint the tail strips move toward as overC rises.
     */
    private static final float[] TAIL_LIGHT = {0.44f, 0.49f, 0.66f};

    /**
     * Static-only; never instantiated.
     */
    private RideOpeningRenderer() {
    }

    /** The renderer's pass source. */
    public interface Batch {
        /** A buffer for the given pass key. */
        VertexConsumer begin(int key, boolean depthTest);

        /**
         * Receives the consumer that the matching begin returned, after that pass's vertices are
         * written.
         */
        void end(VertexConsumer vc);
    }

    /**
     * @param unit   world units per opening unit
     * @param tunnel colours sampled from the tunnel surface
     */
    public static void render(Batch batch, Matrix4f view, float camX, float camY, float camZ,
                              float unit, float depthFar, float frame, float[][] tunnel) {
        // travel is the mouth's position along the axis in opening units, and scale multiplies
        // every cone and tail radius.
        float travel = RideOpening.mouth(frame);
        float scale = RideOpening.scale(frame);
        float camera = camZ / unit;
        // need is the distance from the camera to the tail's far end plus a 5000-unit margin.
        float need = travel + TAIL_END + 5000f - camera;
        // Once the tail's far end is at or behind the camera, nothing is drawn.
        if (travel + TAIL_END <= camera) {
            return;
        }

        // Shrink everything toward the camera when the far end would pass the far plane.
        float fade = Math.min(1f, depthFar * 0.8f / (need * unit));
        // The translation is applied to points first, so the scaling by unit * fade happens about
        // the camera. For example, with depthFar 512, unit 0.1 and need 20000, fade = 409.6 / 2000
        // ≈ 0.205. fade never exceeds 1.
        Matrix4f jump = new Matrix4f(view).scale(unit * fade)
                .translate(-camX / unit, -camY / unit, -camera);

        // The tail is drawn whenever render gets this far. The wall and streaks need the mouth
        // ahead of the camera.
        tail(batch, jump, frame, travel, scale, tunnel);
        if (travel > camera) {
            wall(batch, jump, frame, travel, scale, camera);
            streaks(batch, jump, frame, travel, camera);
        }
    }

    private static void wall(Batch batch, Matrix4f pose, float frame, float travel,
                             float scale, float camera) {
        // nearEnd is a depth measured from the mouth. Cone.radius and row divide by it.
        float nearEnd = RideOpening.nearEnd(frame) - travel;
        float radiusAtTail = 781.5f * scale;
        float slope = 2242f * scale;
        // radiusAtTail matches TAIL[0]'s radius, so the wall meets the tail at the mouth.
        // nearRadius equals cone.radius(camera).
        float nearRadius = radiusAtTail + slope * (camera - travel) / nearEnd;
        // The wall starts BEHIND eye radii behind the camera, so it still surrounds the view.
        float nearPlane = camera - BEHIND * nearRadius;
        float ahead = travel - camera;
        float overB = RideOpening.smooth(92f, 124f, frame);
        float overC = RideOpening.smooth(160f, 187f, frame);

        Cone cone = new Cone(pose, travel, nearEnd, radiusAtTail, slope);

        // The wall, cross-faded into the rushing wall as it stretches.
        float stretched = RideOpening.smooth(84f, 100f, frame);
        // Covers three cases. If stretched is 0, only WALL is drawn. Between 0 and 1, WALL stays
        // at full alpha and RUSH_WALL is drawn over it at alpha stretched. At 1, only RUSH_WALL is
        // drawn, at full alpha.
        for (int pass = stretched < 1f ? 0 : 1; pass < (stretched > 0f ? 2 : 1); pass++) {
            VertexConsumer vc = batch.begin(pass == 0 ? WALL : RUSH_WALL, false);
            cone.pixels(vc, nearPlane, travel, 1f, 0, 0f, 1f, WALL_LIGHT,
                    pass == 0 ? 1f : stretched);
            batch.end(vc);
        }

        // The bands fade out between frames 112 and 136 and are skipped once gone.
        float normalsOff = 1f - RideOpening.smooth(112f, 136f, frame);
        if (normalsOff > 0f) {
            VertexConsumer vc = batch.begin(BANDS, true);
            float wraps = (float) ROWS / BAND_ROWS;
            cone.rings(vc, nearPlane, travel, 0.985f, -frame * BAND_DRIFT,
                    wraps, PALE, 0.34f * normalsOff);
            batch.end(vc);
        }

        // Curtains in up to three depth rings from the camera, each dimmer than the last.
        VertexConsumer vc = batch.begin(CURTAINS, true);
        // Ring depths end at camera + 3, 7 and 11 near radii, clamped at the mouth. With overB 0
        // the glows are 0.4, 0.268 and 0.136. With overB 1 only ring 0 (0.1) is drawn, because
        // ring 1's 0.067 is below 0.07 and the loop breaks.
        float plane = nearPlane;
        for (int ring = 0; ring < 3 && plane < travel; ring++) {
            float inner = Math.min(travel,
                    camera + nearRadius * (3f + 4f * ring));
            float glow = Mth.lerp(overB, 0.4f, 0.1f) * (1f - 0.33f * ring);
            if (glow < 0.07f) {
                break;
            }
            // snap keeps the texture offset in whole 1/COLUMNS steps, so the curtain pattern jumps
            // instead of sliding.
            cone.pixels(vc, plane, inner, 0.99f, 0,
                    snap(frame * 0.0008f), 3f, PALE, glow);
            plane = inner;
        }
        batch.end(vc);

        // The veil is full up to two near radii past the camera and half strength up to five. It
        // vanishes as overB reaches 1.
        float finalVeil = 0.6f * (1f - overB);
        if (finalVeil > 0f) {
            vc = batch.begin(SPARKLES, true);
            float inner = Math.min(travel, camera + nearRadius * 2f);
            plane = Math.min(travel, camera + nearRadius * 5f);
            cone.pixels(vc, nearPlane, inner, 0.90f, 0,
                    snap(frame * 0.0012f), 1f, WHITE, finalVeil);
            cone.pixels(vc, inner, plane, 0.90f, 0,
                    snap(frame * 0.0012f), 1f, WHITE,
                    finalVeil * 0.5f);
            batch.end(vc);
        }

        // Rises with overB and dies between frames 176 and 190. It stops short of the mouth by a
        // tenth of the remaining distance.
        float rush = overB * (1f - RideOpening.smooth(176f, 190f, frame));
        if (rush > 0f) {
            vc = batch.begin(SPARKLES, true);
            cone.pixels(vc, nearPlane, travel - 0.1f * ahead, 0.97f, 0,
                    RUSH_SPEED * faster(frame), 1f, WHITE,
                    0.45f * rush);
            batch.end(vc);
        }

        // Three rings on the camera side of the mouth, spanning 1.4–0.95, 0.95–0.5 and 0.5–0
        // radiusAtTail. Their alphas are 1/3, 2/3 and 3/3 of 0.22 × overC, so they brighten toward
        // the mouth.
        vc = batch.begin(SOLID, false);
        for (int ring = 0; ring < 3; ring++) {
            float outer = ring == 0 ? 1.4f : 0.95f - 0.45f * (ring - 1);
            float inner = ring == 2 ? 0f : 0.95f - 0.45f * ring;
            cone.ring(vc, travel - outer * radiusAtTail, travel - inner * radiusAtTail,
                    1f, INDIGO, 0.22f * overC * (ring + 1) / 3f);
        }
        batch.end(vc);

        vc = batch.begin(SOLID, true);
        // The lines and rays reach 1.4 × nearEnd from the mouth, but never before nearPlane. farS
        // is that depth as a cone fraction, the unit RAY_AT uses.
        float farDepth = Math.max(nearPlane, travel + nearEnd * 1.4f);
        float farS = (farDepth - travel) / nearEnd;

        // Long lines down the wall, each a pair of neighbouring half-columns.
        for (int line = 0; line < LINES; line++) {
            int half = line * COLUMNS / LINES * 2;
            float light = Mth.lerp(overB, 0.36f, 0.6f * LINE_LIGHT[line]);
            // Each line breaks at a point 45% of the way from the mouth back toward the camera.
            // The part from there to the mouth is scaled by thin, and the second half-column is
            // dimmer.
            float middle = travel - 0.45f * ahead;
            float thin = Mth.lerp(overB, 1f, 0.4f);
            cone.strip(vc, half, farDepth, middle, 0.985f, PALE, light);
            cone.strip(vc, half, middle, travel, 0.985f, PALE, light * thin);
            cone.strip(vc, half + 1, farDepth, middle, 0.985f, PALE, light * Mth.lerp(overB, 0.4f, 0.25f));
            cone.strip(vc, half + 1, middle, travel, 0.985f, PALE,
                    light * Mth.lerp(overB, 0.4f, 0.25f) * thin);
        }

        // Four thin rings, each 0.0015 nearEnd wide, at 0.014, 0.046, 0.066 and 0.098 nearEnd from
        // the mouth. They fade in over frames 94–106 and out over 128–142.
        float webs = RideOpening.smooth(94f, 106f, frame) * (1f - RideOpening.smooth(128f, 142f, frame));
        for (int pair = 0; pair < 4; pair++) {
            float r = 0.014f + pair * 0.026f + (pair % 2) * 0.006f;
            cone.ring(vc, travel + nearEnd * (r + 0.0015f), travel + nearEnd * r, 0.985f, PALE, 0.22f * webs);
        }

        if (overB > 0f) {
            for (int ray = 0; ray < RAYS; ray++) {
                float s0 = RAY_AT[ray];
                float s1 = s0 + RAY_LENGTH[ray];
                // Rays starting beyond farS are skipped, and the others are clipped to it.
                if (s0 > farS) {
                    continue;
                }
                s1 = Math.min(s1, farS);
                float z0 = travel + nearEnd * s0;
                float z1 = travel + nearEnd * s1;
                // dim lies 40% of the way from z0 to z1. The z1–dim part gets alpha a, the dim–z0
                // part 0.6a.
                float dim = Mth.lerp(0.4f, z0, z1);
                float a = overB * RAY_LIGHT[ray]
                        * Mth.clamp((z1 - camera) / (nearRadius * 2f) + 1f, 0.3f, 1f);
                // half % HALVES wraps wide rays past the seam: column 383 with width 7 covers
                // halves 383 and 0 to 5.
                for (int half = RAY_COLUMN[ray]; half < RAY_COLUMN[ray] + RAY_WIDTH[ray]; half++) {
                    cone.strip(vc, half % HALVES, z1, dim, RAY_OUT[ray], RAY_COLOUR[ray], a);
                    cone.strip(vc, half % HALVES, dim, z0, RAY_OUT[ray], RAY_COLOUR[ray], a * 0.6f);
                }
                // Rays lifted off the wall get a fin reaching back toward it.
                if (RAY_OUT[ray] < 0.95f) {
                    cone.fin(vc, RAY_COLUMN[ray], z1, dim, RAY_OUT[ray], RAY_COLOUR[ray], a);
                    cone.fin(vc, RAY_COLUMN[ray], dim, z0, RAY_OUT[ray], RAY_COLOUR[ray], a * 0.6f);
                }
            }
        }

        // Moves at 0.0008 nearEnd per frame. It sits at 0.063 at frame 122 and 0.0854 at frame
        // 150, and ring draws nothing while its alpha is at most 0.004.
        float splitInA = RideOpening.smooth(122f, 128f, frame) * (1f - RideOpening.smooth(142f, 150f, frame));
        float ray = 0.071f + (frame - 132f) * 0.0008f;
        cone.ring(vc, travel + nearEnd * (ray + 0.0035f),
                travel + nearEnd * ray, 0.985f, PALE, 0.22f * splitInA);
        // A fixed pink ring 0.0185–0.0204 nearEnd from the mouth, fading in over frames 160–167.
        float splitInB = RideOpening.smooth(160f, 167f, frame);
        cone.ring(vc, travel + nearEnd * 0.0204f,
                travel + nearEnd * 0.0185f, 0.985f, PINK, 0.30f * splitInB);
        float shellFill = Mth.lerp(overC, 0.10f, 0.20f);
        // Four quarter-radius bands covering the last radiusAtTail before the mouth, brightening
        // from 1/4 to 4/4 of shellFill toward it.
        for (int band = 0; band < 4; band++) {
            float outer = (1f - 0.25f * band) * radiusAtTail;
            float inner = (0.75f - 0.25f * band) * radiusAtTail;
            cone.ring(vc, travel - outer, travel - inner, 0.985f, PINK,
                    shellFill * (band + 1) / 4f);
        }
        // A white rim: faint from 0.10 to 0.04 radiusAtTail before the mouth, then brighter across
        // the mouth to 0.06 beyond it.
        cone.ring(vc, travel - (radiusAtTail * 0.10f), travel - (radiusAtTail * 0.04f),
                0.985f, WHITE, 0.25f * overC);
        cone.ring(vc, travel - (radiusAtTail * 0.04f), travel + (radiusAtTail * 0.06f),
                0.985f, WHITE, 0.45f * overC);
        batch.end(vc);
    }

    private static void tail(Batch batch, Matrix4f pose, float frame,
                             float travel, float scale, float[][] tunnel) {
        // Same names as in wall but different frame windows.
        float hold = RideOpening.smooth(161f, 185f, frame);
        float overB = RideOpening.smooth(160f, 187f, frame);
        float overC = RideOpening.smooth(166f, 188f, frame);
        // Six strips lie between TAIL's seven breakpoints. The last brightness entry, 0, is never
        // read.
        int steps = TAIL.length - 1;

        // One colour per strip, alternating between the two tunnel samples and darkening with depth.
        float[][] wire = new float[steps][3];
        for (int i = 0; i < steps; i++) {
            // Even strips use tunnel[1] and odd ones tunnel[0], so tunnel needs two entries of at
            // least three channels. The base blends from grey 0.26 to TAIL_LIGHT with overC, then
            // moves 35% toward the sample. The multiplier runs from 1.3 at strip 0 down to 0.6 at
            // strip 5.
            float[] sample = tunnel[i % 2 == 0 ? 1 : 0];
            for (int channel = 0; channel < 3; channel++) {
                float tint = Mth.lerp(0.35f,
                        Mth.lerp(overC, 0.26f, TAIL_LIGHT[channel]), sample[channel]);
                wire[i][channel] = tint * (1.3f - 0.14f * i);
            }
        }

        // The closed tail: a dark cap and collar that fade as it opens.
        if (hold < 1f) {
            VertexConsumer vc = batch.begin(SOLID, false);
            // Caps the far end with a fan of radius 430 × scale, the last breakpoint's radius.
            disc(vc, pose, travel + TAIL_END, TAIL[steps][1] * scale,
                    BLACK, 1f - hold);
            for (int i = steps - 1; i >= 0; i--) {
                // Collars for strips 0–2 use half the strip colour, and deeper ones are black.
                // They are drawn from far to near.
                float[] dark = i > 2
                        ? BLACK
                        : new float[]{wire[i][0] * 0.5f, wire[i][1] * 0.5f, wire[i][2] * 0.5f};
                step(pose, i, travel, scale).ring(vc, travel + TAIL[i + 1][0],
                        travel + TAIL[i][0], 1f, dark, 1f - hold);
            }
            batch.end(vc);
        }

        // Two smoke layers turning in opposite directions; the inner one covers only the near strips.
        VertexConsumer vc = batch.begin(SMOKE, false);
        for (int pass = 0; pass < 2; pass++) {
            // turn is a whole-column u offset. The outer layer counts up and the inner layer
            // counts down from 169. At frame 100 they sit at 12 and 151.
            int turn = pass == 0
                    ? Mth.floor(frame * 0.12f)
                    : 169 - Mth.floor(frame * 0.18f);
            // The outer pass covers all six strips at full radius. The inner pass covers strips 3
            // to 0 at 0.94 radius with v shifted by 2.5. Strip 0's brightness also waits on overB.
            for (int i = pass == 0 ? steps - 1 : 3; i >= 0; i--) {
                step(pose, i, travel, scale)
                        .pixels(vc, travel + TAIL[i + 1][0], travel + TAIL[i][0],
                                pass == 0 ? 1f : 0.94f, turn, i + pass * 2.5f, 0.19f, wire[i],
                                TAIL[i][2] * (i == 0 ? overB : 1f));
            }
        }
        batch.end(vc);
    }

    /** One strip of the tail as its own cone. */
    private static Cone step(Matrix4f pose, int i, float travel, float scale) {
        // The cone starts at the strip's start depth with the strip's length as nearEnd. Its
        // radius therefore runs linearly between the two breakpoints, e.g. strip 0 shrinks from
        // 781.5 to 765 (× scale) over 380.
        return new Cone(pose, travel + TAIL[i][0], TAIL[i + 1][0] - TAIL[i][0],
                TAIL[i][1] * scale, (TAIL[i + 1][1] - TAIL[i][1]) * scale);
    }

    /** Coloured streaks flying past the camera, a second set joining as they speed up. */
    private static void streaks(Batch batch, Matrix4f pose, float frame,
                                float travel, float camera) {
        // Fades in over frames 30–60 and out over 172–184. Returning here means no pass is opened
        // at all.
        float life = RideOpening.smooth(30f, 60f, frame) * (1f - RideOpening.smooth(172f, 184f, frame));
        if (life <= 0f) {
            return;
        }
        float compress = RideOpening.smooth(84f, 118f, frame);

        VertexConsumer vc = batch.begin(SOLID, true);
        // Two sets share the per-seed tables. The second is shifted 0.37 span deeper and 2.4
        // radians round. Its alpha follows compress, so it appears with the speed-up.
        int count = STREAKS * 2;
        for (int i = 0; i < count; i++) {
            int seed = i % STREAKS;
            float reach = i < STREAKS ? 1f : compress;
            // Total distance fallen: linear in the frame, plus the speed-up's extra.
            float fall = frame * STREAK_SPEED + faster(frame);
            // Each streak's speed is scaled between 0.8 and 1.2 by another seed's STREAK_AT. The
            // wrap below then turns, for instance, depth −1000 into floor(−1 ⁄ 9) = −1 and z =
            // camera + 8000.
            float depth = (STREAK_AT[seed] + (i < STREAKS ? 0f : 0.37f)) * STREAK_SPAN
                    - fall * (0.8f + 0.4f * STREAK_AT[(seed * 7) % STREAKS]);
            // Wrapped into the span ahead of the camera, so the loop is seamless.
            float z = camera + depth - Mth.floor(depth / STREAK_SPAN) * STREAK_SPAN;
            float length = STREAK_LENGTH[seed] * Mth.lerp(compress, 1f, 3.2f);
            // The first factor fades in over the first 500–1500 units ahead of the camera and the
            // second fades out in the span's last 2500. The third fades out as the streak's far
            // end comes within 1500 of the mouth.
            float fade = life * reach
                    * Mth.clamp((z - camera) / Mth.lerp(compress, 500f, 1500f), 0f, 1f)
                    * Mth.clamp((camera + STREAK_SPAN - z) / 2500f, 0f, 1f)
                    * Mth.clamp((travel - z - length) / 1500f, 0f, 1f);
            if (fade < 0.01f) {
                continue;
            }
            // Under compress, streaks move outward to 2.1× their radius, get 3.2× longer and 0.6×
            // thinner.
            float radius = STREAK_OUT[seed] * Mth.lerp(compress, 1f, 2.1f);
            float thick = STREAK_WIDTH * Mth.lerp(compress, 1f, 0.6f);
            float angle = STREAK_ANGLE[seed] + (i < STREAKS ? 0f : 2.4f);
            float ox = Mth.cos(angle) * radius;
            float oy = Mth.sin(angle) * radius;
            // Each streak is three cells with tone 0.7, 0.47 and 0.24 of fade. Each cell is a
            // cross of two bars, one spread along x and one along y.
            for (int cell = 0; cell < 3; cell++) {
                float z0 = z + length * cell / 3f;
                float z1 = z + length * (cell + 1) / 3f;
                float tone = fade * (0.7f - cell * 0.23f);
                bar(vc, pose, ox, oy, z0, z1, thick, 0f, STREAK_COLOUR[seed], tone);
                bar(vc, pose, ox, oy, z0, z1, 0f, thick, STREAK_COLOUR[seed], tone);
            }
        }
        batch.end(vc);
    }

    /** Extra distance travelled once the speed-up starts: accelerating, then a constant extra speed. */
    private static float faster(float frame) {
        // s counts frames past 84. The extra distance grows quadratically for 40 frames, then
        // linearly. At s = 40 both forms give 6600 and the speed is exactly FASTER, so there is no
        // jump.
        float s = Math.max(0f, frame - 84f);
        float into = FASTER_OVER;
        return s < into
                ? FASTER * s * s / (2f * into)
                : FASTER * (s - into / 2f);
    }

    /** One flat quad along z, spread by (wx, wy). */
    private static void bar(VertexConsumer vc, Matrix4f pose, float x, float y,
                            float z0, float z1, float wx, float wy, float[] colour, float alpha) {
        // Corners at (x ∓ wx, y ∓ wy) on the two depths. All four vertices share one texture
        // coordinate, so the bar takes a flat colour.
        vertex(vc, pose, x - wx, y - wy, z0, 0.5f, 0.5f, colour, alpha);
        vertex(vc, pose, x + wx, y + wy, z0, 0.5f, 0.5f, colour, alpha);
        vertex(vc, pose, x + wx, y + wy, z1, 0.5f, 0.5f, colour, alpha);
        vertex(vc, pose, x - wx, y - wy, z1, 0.5f, 0.5f, colour, alpha);
    }

    /** A fan from the axis, each quad covering two side divisions. */
    private static void disc(VertexConsumer vc, Matrix4f pose, float z, float radius,
                             float[] colour, float alpha) {
        // 72 quads. Each has the centre vertex, then rim points i, i + 1 and i + 2. SIDES is even,
        // so the last quad reaches table index SIDES.
        for (int i = 0; i < SIDES; i += 2) {
            vertex(vc, pose, 0f, 0f, z, 0.5f, 0.5f, colour, alpha);
            for (int j = 0; j <= 2; j++) {
                vertex(vc, pose, SIDE_COS[i + j] * radius, SIDE_SIN[i + j] * radius,
                        z, 0.5f, 0.5f, colour, alpha);
            }
        }
    }

    /** A cone along z whose radius changes linearly from the mouth over {@code nearEnd}. */
    private record Cone(Matrix4f pose, float travel, float nearEnd, float radiusAtTail, float slope) {

        float radius(float z) {
            // Gives radiusAtTail at z = travel and radiusAtTail + slope at travel + nearEnd.
            return radiusAtTail + slope * (z - travel) / nearEnd;
        }

        /** The textured surface between two depths, split so no piece spans more than {@link #TAPER} in radius. */
        void pixels(VertexConsumer vc, float from, float to, float ease, int offset,
                    float vOffset, float vRate, float[] colour, float base) {
            // Faint (alpha at most 0.004) or zero-length surfaces emit nothing.
            if (base <= 0.004f || from == to) {
                return;
            }
            float rA = radius(from);
            float rB = radius(to);
            // For example, rA 100 and rB 400 give ln 4 / ln 1.16 ≈ 9.34, so 10 pieces, each with a
            // radius ratio of 4^0.1 ≈ 1.149. Equal radii give one piece, and the i == steps branch
            // then avoids dividing by rB − rA.
            int steps = Math.max(1, Mth.ceil(Math.abs(Math.log(rA / rB)) / Math.log(TAPER)));
            float z0 = from;
            for (int i = 1; i <= steps; i++) {
                float r = rA * (float) Math.pow(rB / rA, (float) i / steps);
                // Piece radii step geometrically, and each boundary depth inverts the linear
                // radius. The last piece ends exactly at to.
                float z1 = i == steps ? to : from + (to - from) * (r - rA) / (rB - rA);
                float uA = offset / (float) COLUMNS;
                piece(
                        vc, z0, z1, ease, 1f, uA, row(z0, vOffset, vRate),
                        row(z1, vOffset, vRate), colour, base);
                z0 = z1;
            }
        }

        private float row(float z, float vOffset, float vRate) {
            // v is depth as a fraction of nearEnd from the mouth, plus the offset, times the rate.
            return ((z - travel) / nearEnd + vOffset) * vRate;
        }

        private void piece(VertexConsumer vc, float z0, float z1, float ease,
                           float uRate, float uA, float vA, float vB, float[] colour, float base) {
            // ease scales the radius, so values below 1 pull the surface in from the wall. u runs
            // from uA to uA + uRate around the circle, and a uRate of 0 pins it at uA.
            float rA = radius(z0) * ease;
            float rB = radius(z1) * ease;
            for (int i = 0; i < SIDES; i++) {
                float uLo = uRate * i / SIDES + uA;
                float uHi = uRate * (i + 1) / SIDES + uA;
                vertex(vc, pose, SIDE_COS[i] * rA, SIDE_SIN[i] * rA, z0,
                        uLo, vA, colour, base);
                vertex(vc, pose, SIDE_COS[i + 1] * rA, SIDE_SIN[i + 1] * rA, z0,
                        uHi, vA, colour, base);
                vertex(vc, pose, SIDE_COS[i + 1] * rB, SIDE_SIN[i + 1] * rB, z1,
                        uHi, vB, colour, base);
                vertex(vc, pose, SIDE_COS[i] * rB, SIDE_SIN[i] * rB, z1,
                        uLo, vB, colour, base);
            }
        }

        /** A band textured only along the depth; u stays fixed. */
        void rings(VertexConsumer vc, float z0, float z1, float ease, float vOffset,
                   float vWraps, float[] colour, float base) {
            // u stays at 0.5 while v varies with depth, so the texture only changes along the
            // axis.
            piece(vc, z0, z1, ease, 0f, 0.5f, row(z0, vOffset, vWraps), row(z1, vOffset, vWraps), colour, base);
        }

        /** A flat-coloured band between two depths. */
        void ring(VertexConsumer vc, float z0, float z1, float ease, float[] colour, float base) {
            if (base > 0.004f) {
                // u and v fixed at 0.5, so one colour fills the whole band.
                piece(vc, z0, z1, ease, 0f, 0.5f, 0.5f, 0.5f, colour, base);
            }
        }

        /** A flat-coloured strip over one half-column. */
        void strip(VertexConsumer vc, int half, float z0, float z1,
                   float ease, float[] colour, float base) {
            // A single quad spanning one half-column's angle, 2π / 384.
            if (base <= 0.004f) {
                return;
            }
            float rA = radius(z0) * ease;
            float rB = radius(z1) * ease;
            vertex(vc, pose, HALF_COS[half] * rA, HALF_SIN[half] * rA, z0, 0.5f, 0.5f, colour, base);
            vertex(vc, pose, HALF_COS[half + 1] * rA, HALF_SIN[half + 1] * rA, z0,
                    0.5f, 0.5f, colour, base);
            vertex(vc, pose, HALF_COS[half + 1] * rB, HALF_SIN[half + 1] * rB, z1,
                    0.5f, 0.5f, colour, base);
            vertex(vc, pose, HALF_COS[half] * rB, HALF_SIN[half] * rB, z1, 0.5f, 0.5f, colour, base);
        }

        /** A radial blade at the centre of one half-column, reaching slightly inward. */
        void fin(VertexConsumer vc, int half, float z0, float z1,
                 float ease, float[] colour, float base) {
            // The direction is the chord midpoint of the half-column. The blade runs from radius ×
            // ease inward to radius × (ease − 4/384); for ease 0.8 the inner edge is 0.7896.
            float cx = (HALF_COS[half] + HALF_COS[half + 1]) * 0.5f;
            float cy = (HALF_SIN[half] + HALF_SIN[half + 1]) * 0.5f;
            float inner = ease - 4f / HALVES;
            float rA = radius(z0);
            float rB = radius(z1);
            vertex(vc, pose, cx * rA * ease, cy * rA * ease, z0, 0.5f, 0.5f, colour, base);
            vertex(vc, pose, cx * rA * inner, cy * rA * inner, z0, 0.5f, 0.5f, colour, base);
            vertex(vc, pose, cx * rB * inner, cy * rB * inner, z1, 0.5f, 0.5f, colour, base);
            vertex(vc, pose, cx * rB * ease, cy * rB * ease, z1, 0.5f, 0.5f, colour, base);
        }

    }

    private static void vertex(VertexConsumer vc, Matrix4f pose, float x, float y, float z,
                               float u, float v, float[] colour, float alpha) {
        // Every vertex in this class ends here: position through pose, then u v, then rgb with the
        // given alpha.
        vc.addVertex(pose, x, y, z).setUv(u, v).setColor(colour[0], colour[1], colour[2], alpha);
    }

    /** Rounds down to a whole column. */
    private static float snap(float value) {
        // Floors toward negative infinity: 0.0123 gives floor(2.36) = 2, so 2/192 ≈ 0.0104.
        return Mth.floor(value * COLUMNS) / (float) COLUMNS;
    }

    /** The wall colour at {@code u}, repeating every 1. */
    static float[] wall(float u) {
        // x is in [0, 1). The search stops at the first breakpoint at or past x, and at the latest
        // on the last one, 1.00. For u = 1.2, x ≈ 0.2 falls between 0.16 and 0.22 with f ≈ 0.667;
        // red is lerp(0.667, 0.44, 0.45) × 0.97 ≈ 0.433.
        float x = u - Mth.floor(u);
        int idx = 1;
        while (x > WALL_COLOURS[idx][0]) {
            idx++;
        }
        float f = (x - WALL_COLOURS[idx - 1][0]) / (WALL_COLOURS[idx][0] - WALL_COLOURS[idx - 1][0]);
        float[] out = new float[3];
        for (int c = 0; c < 3; c++) {
            out[c] = Mth.lerp(f, WALL_COLOURS[idx - 1][c + 1], WALL_COLOURS[idx][c + 1])
                    * 0.97f;
        }
        return out;
    }

    private static float[] pale(float[] colour, float by) {
        // Moves each channel toward white by by. With by 0.15, LIGHTS[2]'s red 0.35 becomes
        // 0.4475.
        return new float[]{
            Mth.lerp(by, colour[0], 1f),
            Mth.lerp(by, colour[1], 1f),
            Mth.lerp(by, colour[2], 1f)
        };
    }

    static {
        // Fills indices up to and including SIDES and HALVES.
        for (int i = 0; i <= SIDES; i++) {
            SIDE_COS[i] = Mth.cos(i * Mth.TWO_PI / SIDES);
            SIDE_SIN[i] = Mth.sin(i * Mth.TWO_PI / SIDES);
        }
        for (int i = 0; i <= HALVES; i++) {
            HALF_COS[i] = Mth.cos(i * Mth.TWO_PI / HALVES);
            HALF_SIN[i] = Mth.sin(i * Mth.TWO_PI / HALVES);
        }

        // Fixed seeds give the same layout on every run. The lines, rays (except widths) and
        // streaks all draw from this one sequence, so adding or reordering a draw shifts every
        // later value.
        Random stripe = new Random(4417L);
        for (int i = 0; i < LINES; i++) {
            // Brightness is one of 0.35, 0.55, 0.75 or 0.95.
            LINE_LIGHT[i] = 0.35f + stripe.nextInt(4) * 0.2f;
        }

        // Widths come from their own seed; every ninth ray is a wide, dim one.
        Random fin = new Random(91L);
        for (int i = 0; i < RAYS; i++) {
            RAY_COLUMN[i] = stripe.nextInt(HALVES);
            RAY_WIDTH[i] = i % 9 == 0 ? 4 + fin.nextInt(4) : 1 + fin.nextInt(2);
            // About 60% of rays sit at 0.985 on the wall. The rest are lifted to between 0.6 and
            // about 0.95, where wall gives them fins.
            RAY_OUT[i] = stripe.nextFloat() < 0.6f
                    ? 0.985f
                    : 0.6f + stripe.nextFloat() * 0.35f;
            // Start depths spread evenly on a log scale.
            RAY_AT[i] = 0.0012f * (float) Math.pow(400.0, stripe.nextFloat());
            RAY_LENGTH[i] = RAY_AT[i] * (0.4f + stripe.nextFloat() * 1.6f);
            // One of 0.12, 0.23, 0.34 or 0.45; each ninth, wide ray is forced to 0.15.
            RAY_LIGHT[i] = 0.12f + stripe.nextInt(4) * 0.11f;
            if (i % 9 == 0) {
                RAY_LIGHT[i] = 0.15f;
            }
            // Half the rays are PALE or PINK. Of the rest, about 60% take a paled LIGHTS[2] and
            // the others a random light paled by 0.2. The number of draws varies by branch.
            RAY_COLOUR[i] = stripe.nextFloat() < 0.5f
                    ? (stripe.nextBoolean() ? PALE : PINK)
                    : stripe.nextFloat() < 0.6f
                            ? pale(LIGHTS[2], 0.15f)
                            : pale(LIGHTS[stripe.nextInt(LIGHTS.length)], 0.2f);
        }

        for (int i = 0; i < STREAKS; i++) {
            // Angles cover the full circle. Radii run 110–430 and lengths 120–380. STREAK_AT is a
            // fraction of STREAK_SPAN, and the colours are shared LIGHTS rows.
            STREAK_ANGLE[i] = stripe.nextFloat() * Mth.TWO_PI;
            STREAK_OUT[i] = 110f + stripe.nextFloat() * 320f;
            STREAK_AT[i] = stripe.nextFloat();
            STREAK_LENGTH[i] = 120f + stripe.nextFloat() * 260f;
            STREAK_COLOUR[i] = LIGHTS[stripe.nextInt(LIGHTS.length)];
        }
    }
}
