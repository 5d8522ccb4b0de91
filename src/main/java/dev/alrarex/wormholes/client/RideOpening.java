package dev.alrarex.wormholes.client;

import net.minecraft.util.Mth;

/**
 * Timings and curves of the ride's opening, all driven by the animation frame: the camera keys
 * per rider, where the mouth and the corridor sit, how far the rim stretches and how large the
 * mother ship is drawn.
 */
public final class RideOpening {

    /** The camera's field of view during the opening. */
    public static final float FOV = 35F;
    /** Radius at which the mouth is drawn. */
    public static final float MOUTH_RADIUS = 781.5F;
    /** Radius at which the corridor fades out. */
    public static final float NEAR_RADIUS = 3023.5F;
    /** The frame at which the hole opens. */
    public static final float HOLE_OPENS = 161F;

    /**
     * The file's frames run 1.5 to a ride tick, so tick 20 is frame 30.
     */
    private static final float FRAMES_PER_TICK = 1.5F;
    private static final float SIDE = 69F;
    private static final float HOLD = 85F;
    private static final float SWING = 101F;
    private static final float HANDOVER_FROM = 181F;
    private static final float HANDOVER = 30F;
    /** How quickly the swing's angle is covered. */
    private static final float TURN = 5F;
    /** How late in the swing its radius changes. */
    private static final float FALL_BACK = 4F;
    /** The legend's Z as a line over the frames. */
    private static final float LEGEND_FROM = -6000F;
    private static final float LEGEND_SPEED = 30.456852F;
    /** The corridor's Z as a line over the frames. */
    private static final float CORRIDOR_FROM = -34293.8F;
    private static final float CORRIDOR_SPEED = 161.26F;

    /** Three keys per rider, each two {@code {x, y, z}} triples. */
    private static final float[][] LUNALA = {
            {253.007F, 142.965F, 1402.08F, -90.019F, 51.626F, 1221.8F},
            {348.763F, 184.353F, 201.358F, -11.414F, 88.448F, 12.064F},
            {0F, 209.163F, -4007.1F, 0F, 97.724F, 558.125F}};
    private static final float[][] SOLGALEO = {
            {409.228F, 104.529F, 747.54F, -24.016F, 96.458F, 612.135F},
            {409.228F, 104.529F, 231.3F, -24.016F, 96.458F, 95.895F},
            {0F, 249.448F, -4007.1F, 0F, 97.724F, 558.126F}};
    /** The mother ship's scale keys, as {@code {frame, value, slope}}. */
    private static final float[][] SCALE = {
            {0F, 1.9054F, -0.00794F},
            {153F, 0.50000F, 0.00000F},
            {178F, 0.50000F, 0.00201F},
            {184F, 0.81343F, 0.12018F},
            {204F, 5.82474F, 0.29968F},
            {205F, 6.12299F, 0.14910F},
            {206F, 6.12299F, 0.00000F}};
    /** The rim's stretch is sampled once every {@link #STRETCH_STEP} frames from {@link #STRETCH_FROM}. */
    private static final float STRETCH_FROM = 83F;
    private static final float STRETCH_STEP = 6F;
    private static final float STRETCH_SHARE = 0.375F;
    /** The rim's stretch samples. */
    private static final float[] STRETCH = {
            0F, 856F, 4714F, 11815F, 22374F, 36682F, 55125F, 78214F, 106626F, 141279F, 183456F,
            233549F, 288351F, 345042F, 401324F, 455192F, 504775F, 548221F, 583596F, 608782F,
            621347F, 622247F};

    private RideOpening() {
    }

    /** Whether the opening is being played for this player at this moment. */
    public static boolean playing(float partialTick) {
        // Plays for the first 142 ticks, frames 0 to 213, so the handover from frame 181 to 211
        // finishes inside that window.
        return RideClient.isActive() && RideClient.time(partialTick) < 142F;
    }

    /** The animation frame being played, in the file's own units. */
    public static float frame(float partialTick) {
        return RideClient.time(partialTick) * FRAMES_PER_TICK;
    }

    /**
     * 0 before the handover to the ride and 1 after it, eased over {@link #HANDOVER} frames;
     * 1 whenever the opening is not playing.
     */
    public static float toRide(float partialTick) {
        // Outside the opening, callers get the ride's view in full.
        if (!playing(partialTick)) {
            return 1F;
        }
        float x = Mth.clamp((frame(partialTick) - HANDOVER_FROM) / HANDOVER, 0F, 1F);
        float fall = 1F - x;
        // This is 1 − (1 − x)³(1 + 3x): 0 at x 0, 1 at x 1, flat at both ends, and 0.6875 at x
        // 0.5.
        return 1F - fall * fall * fall * (1F + 3F * x);
    }

    /**
     * The keys for one rider at a frame: a straight slide from the first key to the second over
     * {@link #SIDE} frames, held until {@link #HOLD}, then a swing to the third over
     * {@link #SWING} frames. Returns two {@code {x, y, z}} triples.
     */
    public static float[] camera(float frame, boolean solgaleo) {
        float[][] keys = solgaleo ? SOLGALEO : LUNALA;
        float[] out = new float[6];
        if (frame < HOLD) {
            // Capped at 1, so from frame 69 to 85 the second key is held.
            float x = Math.min(1F, frame / SIDE);
            for (int i = 0; i < 6; i++) {
                out[i] = Mth.lerp(x, keys[0][i], keys[1][i]);
            }
            return out;
        }
        float x = Math.min(1F, (frame - HOLD) / SWING);
        // Index 0 and index 3 start the two triples, and each is swung on its own.
        swing(keys[1], keys[2], 0, x, out);
        swing(keys[1], keys[2], 3, x, out);
        return out;
    }

    /**
     * Carries a point around the vertical axis from one key to the next: the angle is covered
     * quickly at first, the radius changes late, and the height is interpolated linearly.
     */
    private static void swing(float[] from, float[] to, int at, float x, float[] out) {
        // These are radii in the horizontal plane; the divisions below need every key triple to
        // have a nonzero x or z, as all of these do.
        double fr = Math.hypot(from[at], from[at + 2]);
        double toR = Math.hypot(to[at], to[at + 2]);
        double ux = from[at] / fr;
        double uz = from[at + 2] / fr;
        double vx = to[at] / toR;
        double vz = to[at + 2] / toR;
        // The dot product is clamped because rounding can push it past ±1, where acos gives NaN.
        double a = Math.acos(Math.max(-1D, Math.min(1D, ux * vx + uz * vz)));
        // The swing always turns one way round the axis; when the target lies the other way, the
        // angle goes the long way, 2π − a, and the same direction counts as a full turn.
        if (uz * vx - ux * vz <= 0) {
            a = 2 * Math.PI - a;
        }
        // Eases out, 0 at x 0 and 1 at x 1; at x 0.5 about 92% of the angle is already covered.
        a *= (1 - Math.exp(-TURN * x)) / (1 - Math.exp(-TURN));
        // Eases in; at x 0.5 only about 12% of the radius change has happened.
        double r = fr + (toR - fr) * (Math.exp(FALL_BACK * x) - 1) / (Math.exp(FALL_BACK) - 1);
        out[at] = (float) ((ux * Math.cos(a) + uz * Math.sin(a)) * r);
        out[at + 1] = Mth.lerp(x, from[at + 1], to[at + 1]);
        out[at + 2] = (float) ((uz * Math.cos(a) - ux * Math.sin(a)) * r);
    }

    /** The legend's Z at an animation frame. */
    private static float legend(float frame) {
        return LEGEND_FROM + LEGEND_SPEED * (frame + 1F);
    }

    /** The corridor's Z at an animation frame. */
    private static float corridor(float frame) {
        return CORRIDOR_FROM + CORRIDOR_SPEED * frame;
    }

    /** Where the mouth sits, in the Z the camera works in. */
    public static float mouth(float frame) {
        // Both lines move with the frame, so the mouth moves by −191.72 per frame (−161.26 −
        // 30.456852).
        return -3019.6F - corridor(frame) - legend(frame);
    }

    /** Where the corridor's near end sits, moved along by the share of the rim's stretch. */
    public static float nearEnd(float frame) {
        // Moves like the mouth, pulled further by 0.375 of the rim's stretch.
        return -43511F - corridor(frame) - STRETCH_SHARE * stretch(frame) - legend(frame);
    }

    /** The rim's stretch at the given frame, Catmull-Rom between the samples. */
    private static float stretch(float frame) {
        // The 22 samples span frames 83 to 209: before that the stretch is 0, and after it stays
        // at 622247. Because i stops at 20, i + 1 stays in range and s reaches 1 on the last
        // sample.
        float x = Mth.clamp((frame - STRETCH_FROM) / STRETCH_STEP, 0F, STRETCH.length - 1);
        int i = Math.min((int) x, STRETCH.length - 2);
        float s = x - i;
        // At the ends, the edge sample stands in for the missing neighbour.
        float a = STRETCH[Math.max(0, i - 1)];
        float b = STRETCH[i];
        float c = STRETCH[i + 1];
        float d = STRETCH[Math.min(STRETCH.length - 1, i + 2)];
        // Passes through b at s 0 and through c at s 1.
        return b + 0.5F * s * ((c - a) + s * ((2F * a - 5F * b + 4F * c - d)
                + s * (3F * (b - c) + d - a)));
    }

    /** The mother ship's scale at the given frame, Hermite between the keys. */
    public static float scale(float frame) {
        // Keys must be in rising frame order. Before frame 0 the first value holds, and after
        // frame 206 the last one, 6.12299.
        if (frame <= SCALE[0][0]) {
            return SCALE[0][1];
        }
        for (int i = 1; i < SCALE.length; i++) {
            if (frame <= SCALE[i][0]) {
                float[] a = SCALE[i - 1];
                float[] b = SCALE[i];
                float d = b[0] - a[0];
                float s = (frame - a[0]) / d;
                float s2 = s * s;
                float s3 = s2 * s;
                // Slopes are per frame, so they are scaled by the key gap d. From 153 to 178 both
                // keys are 0.5 with no slope, so the scale stays at 0.5.
                return (2F * s3 - 3F * s2 + 1F) * a[1] + (s3 - 2F * s2 + s) * d * a[2]
                        + (3F * s2 - 2F * s3) * b[1] + (s3 - s2) * d * b[2];
            }
        }
        return SCALE[SCALE.length - 1][1];
    }

    /** Smoothstep of x between two edges. */
    public static float smooth(float edge0, float edge1, float x) {
        // edge0 and edge1 must differ.
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0F, 1F);
        return t * t * (3F - 2F * t);
    }
}
