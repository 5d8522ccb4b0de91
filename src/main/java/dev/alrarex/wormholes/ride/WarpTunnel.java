package dev.alrarex.wormholes.ride;

import dev.alrarex.wormholes.GameplayConfig;

import org.jetbrains.annotations.Nullable;

/**
 * The warp tunnel: its size, the ship's speeds, the bend of its walls ({@link #bendX} and
 * {@link #bendY}), and where the wormholes and gold rings sit.
 *
 * <p>Every wormhole and gold ring is computed from a deterministic hash of the run's seed and its
 * index, so the same seed always yields the same layout, in whatever order it is asked for.
 */
public final class WarpTunnel {

    /** Length of the tunnel's opening, in ticks. */
    public static final int OPENING_TICKS = 141;

    /** Ticks over which the tunnel bends in after the opening. */
    private static final int BEND_EASE_TICKS = 60;

    /** Radius of the tunnel wall in ship-local units. */
    public static final float TUNNEL_RADIUS = 34f;

    /** Widest the ship may drift from the centreline. */
    public static final float MAX_OFFSET = 21f;

    /** Forward speed while cruising (blocks per tick). */
    public static final float CRUISE_SPEED = 1.6f;

    /** Forward speed while boosting. */
    public static final float BOOST_SPEED = 2.9f;

    /** Upper limit on forward speed. */
    public static final float MAX_SPEED = 3.3f;

    /** Most rings a wormhole can carry. */
    public static final int GAME_TOP_RINGS = 3;

    /** The farthest warp distance a ride covers. */
    public static final double MAX_WARP_DISTANCE = 29_000_000d;

    // ---- wormholes ----
    /** Distance ahead of the opening point to the first wormhole, and gap between wormholes. */
    private static final double FIRST_WORMHOLE = 240;
    private static final double SPACING = 210;
    /**
     * Each wormhole moves up to 70 either way of its slot, less than half of SPACING, so wormholes
     * stay in index order and at least 70 apart.
     */
    private static final double SPACING_JITTER = 70;

    /** Wormholes wander this far either side of the centreline. */
    private static final float LATERAL_SPREAD = 11f;

    // --- the random warp's ring count ---
    /** Base chance of each further ring, scaled by the configured ring weights. */
    private static final double RING_CHANCE = 0.5;
    /** One ring is guaranteed per this much warp-distance. */
    private static final double FREE_RING_EVERY = 15_000;

    /** One light-year read off the HUD is this many units of warp-distance. */
    private static final double WARP_DISTANCE_SCALE = 2.0;

    /** Light-years per band, and per row of {@link #GAME_RING_ODDS}. */
    private static final double LIGHT_YEAR_BAND = 500;

    /** The highest band. */
    private static final int MAX_BAND = 10;

    /** Below this many light-years, wormholes with gameplay colours carry no rings. */
    private static final double FIRST_RINGS_AT = 1000;

    /**
     * Odds of {@code [0, 1, 2, 3]} rings, one row per {@link #LIGHT_YEAR_BAND} starting at
     * {@link #FIRST_RINGS_AT}; the last row holds for everything beyond it. Each column is further
     * weighted by the configured ring weight.
     */
    private static final int[][] GAME_RING_ODDS = {
            {78, 20, 2, 0},
            {66, 30, 4, 0},
            {52, 40, 8, 0},
            {33, 50, 16, 1},
            {32, 50, 16, 2},
            {31, 50, 16, 3},
            {30, 50, 16, 4},
            {29, 50, 16, 5},
    };

    // ---- the line of gold rings ----

    /** Expected gold rings per gap between wormholes, before thinning. */
    private static final double GOLD_RINGS_PER_GAP = 1.2;

    /**
     * The line thins between these light-year marks, down to {@link #GOLD_RINGS_FLOOR} of its
     * starting density.
     */
    private static final double GOLD_THIN_FROM = 2000;
    private static final double GOLD_THIN_TO = 5000;
    private static final double GOLD_RINGS_FLOOR = 0.125;

    /** How far from the centreline a gold ring may sit. */
    private static final float GOLD_RING_SPREAD = 16f;

    /** A gold ring on the line. {@code x}/{@code y} are ship-local; it is grabbed by coming close
     *  to its centre, not by threading it. */
    public record GoldRing(int index, double distance, float x, float y) {
        /// the ring's own radius, in ship-local units
        public static final float RADIUS = 3.2f;
        /// how close the ship has to come to the ring's centre to grab it
        public static final float TOUCH_RADIUS = 3.8f;
    }

    /** A wormhole on the leg. {@code scale} sizes it; {@code rainbow} marks a gold one. */
    public record Wormhole(int index, double distance, float x, float y, int rings, WormholeType type,
                           float scale, boolean rainbow) {
        /**
         * Plain wormhole: scale 1, not rainbow.
         */
        public Wormhole(int index, double distance, float x, float y, int rings, WormholeType type) {
            this(index, distance, x, y, rings, type, 1f, false);
        }

        public Wormhole(int index, double distance, float x, float y, int rings, WormholeType type, float scale) {
            this(index, distance, x, y, rings, type, scale, false);
        }

        /** The wormhole's radius at its scale. */
        public float radius() {
            // At scale 1 this is 6 units.
            return 6f * scale;
        }
    }

    private WarpTunnel() {
    }

    // --- wormholes -------------------------------------------------------------------------

    /**
     * The wormhole of {@code index}, derived only from the seed.
     *
     * @param gameColours picks from the gameplay colours, and rolls rings by {@link #GAME_RING_ODDS}
     *                    for every type but purple
     * @param legendaries lets the type pick include the legendary types
     */
    public static Wormhole wormhole(long seed, int index, boolean gameColours, boolean legendaries) {
        // Multiplication binds before xor, so each index gets its own hash stream from the same
        // seed.
        long h = mix(seed ^ index * -7046029254386353131L);

        // Jitter lies in [-70, 70), so wormhole 0 sits between 170 and 310.
        double jitter = (unit(h) * 2 - 1) * SPACING_JITTER;
        h = mix(h);
        double a = unit(h) * Math.PI * 2;
        h = mix(h);
        // The square root spreads positions evenly over the disc of radius 11 instead of bunching
        // them at the centre.
        double r = Math.sqrt(unit(h)) * LATERAL_SPREAD;
        // Every mix advances the stream. Adding, removing or reordering a step here changes every
        // wormhole a given seed produces.
        h = mix(h);

        double distance = FIRST_WORMHOLE + index * SPACING + jitter;
        h = mix(h);

        // Distance and type never depend on the flags, so goldRing can look up gap ends with any
        // flags.
        WormholeType type = WormholeType.pick(unit(h), warpDistance(distance), gameColours, legendaries);
        h = mix(h);

        int rings = gameColours && type != WormholeType.PURPLE
                ? gameRings(h, lightYears(warpDistance(distance)))
                : rings(h, GAME_TOP_RINGS, warpDistance(distance));

        return new Wormhole(index, distance, (float) (Math.cos(a) * r), (float) (Math.sin(a) * r), rings, type,
                1f, type == WormholeType.GOLD);
    }

    /**
     * One guaranteed ring per {@link #FREE_RING_EVERY} of warp-distance, then each further ring up
     * to {@code maxRings} by chance.
     */
    private static int rings(long h, int maxRings, double warpDistance) {
        // Guaranteed rings are the whole multiples of FREE_RING_EVERY, capped at maxRings. For
        // example, warp-distance 40,000 gives 2.
        int ceiling = Math.min(maxRings, (int) (warpDistance / FREE_RING_EVERY));
        GameplayConfig cfg = GameplayConfig.get();
        // Each further ring's chance is scaled by its configured weight against the weight of none.
        double none = Math.max(cfg.ringWeight(0), 1e-6);
        int rings = ceiling;
        while (rings < maxRings && unit(h = mix(h)) < RING_CHANCE * cfg.ringWeight(rings + 1) / none) rings++;
        return rings;
    }

    /** Ring count for a wormhole with gameplay colours, weighted draw from the band's row of odds. */
    private static int gameRings(long h, double lightYears) {
        // This is 1000 light-years, which is 2000 of warp-distance.
        if (lightYears < FIRST_RINGS_AT) return 0;
        // For example, 2300 ly gives row 2. Everything from 4500 ly on uses the last row.
        int row = Math.min(GAME_RING_ODDS.length - 1, (int) ((lightYears - FIRST_RINGS_AT) / LIGHT_YEAR_BAND));
        int[] odds = GAME_RING_ODDS[row];
        GameplayConfig cfg = GameplayConfig.get();
        double total = 0;
        for (int i = 0; i <= GAME_TOP_RINGS; i++) total += odds[i] * cfg.ringWeight(i);
        // If every weight is zero, no rings are given rather than rolling against a zero total.
        if (total <= 0) return 0;
        double roll = unit(mix(h)) * total;
        double below = odds[0] * cfg.ringWeight(0);
        int rings = 0;
        // Cumulative walk over the columns. A column whose weight is zero never catches the roll.
        while (rings < GAME_TOP_RINGS && roll >= below) {
            rings++;
            below += odds[rings] * cfg.ringWeight(rings);
        }
        return rings;
    }

    /** Light-years flown at this warp-distance — see {@link #WARP_DISTANCE_SCALE}. */
    public static double lightYears(double warpDistance) {
        // warpDistance doubles and this halves, so light-years equal the distance moved. For
        // example, 240 moved gives 480 warp-distance, which is 240 ly.
        return warpDistance / WARP_DISTANCE_SCALE;
    }

    /** The light-year band, capped at {@link #MAX_BAND}. */
    public static int band(double lightYears) {
        // For example, 2300 ly is band 4. Band 10 covers 5000 ly and beyond.
        return Math.min(MAX_BAND, (int) (lightYears / LIGHT_YEAR_BAND));
    }

    /** Expected gold rings per gap at this warp-distance, thinned as the run goes on. */
    private static double peakRingsPerGap(double warpDistance) {
        double ly = lightYears(warpDistance);
        // 0 up to 2000 ly and 1 from 5000 ly. For example, at 3500 ly it is 0.5, giving 1.2 ×
        // 0.5625 = 0.675 rings per gap. At the floor it is 0.15.
        double thinned = Math.min(1, Math.max(0, (ly - GOLD_THIN_FROM) / (GOLD_THIN_TO - GOLD_THIN_FROM)));
        return GOLD_RINGS_PER_GAP * (1 - (1 - GOLD_RINGS_FLOOR) * thinned);
    }

    /**
     * The gold ring of {@code slot}, or {@code null} if the line is broken there. Each gap between
     * wormholes has two slots.
     */
    @Nullable
    public static GoldRing goldRing(long seed, int slot) {
        // For example, slot 5 is the second half of gap 2, which ends at wormhole 2.
        int gap = slot >> 1;
        return goldRing(seed, slot, gapStart(seed, gap), wormhole(seed, gap, true, true).distance());
    }

    /** Where a gap starts — the wormhole before it, or the opening point for the first. */
    private static double gapStart(long seed, int gap) {
        return gap == 0 ? 0 : wormhole(seed, gap - 1, true, true).distance();
    }

    /**
     * The ring of {@code slot} in the gap from {@code from} to {@code to}, or {@code null} if this
     * slot's roll leaves it empty.
     */
    @Nullable
    private static GoldRing goldRing(long seed, int slot, double from, double to) {
        int half = slot & 1;
        // The salt and a different multiplier keep slot hashes apart from the wormhole hash of the
        // same index.
        long h = mix(seed ^ 0x60D5L ^ slot * -3335678366873096957L);

        // Each slot fills with half the gap's expected count, so two slots give the full count.
        // For example, 1.2 per gap means a chance of 0.6 per slot. Density is read at the gap's
        // midpoint.
        if (unit(h) >= peakRingsPerGap(warpDistance((from + to) / 2)) / 2) return null;
        h = mix(h);

        // the first slot sits in the first half of the gap, the second in the second half
        double distance = from + (to - from) * (0.2 + 0.5 * half + 0.25 * unit(h));
        h = mix(h);
        double a = unit(h) * Math.PI * 2;
        h = mix(h);
        double r = Math.sqrt(unit(h)) * GOLD_RING_SPREAD;
        return new GoldRing(slot, distance, (float) (Math.cos(a) * r), (float) (Math.sin(a) * r));
    }

    /** The distance at which a slot counts as passed — its ring's distance, or for an empty slot
     *  the middle of the gap (first slot) or its end (second slot). */
    public static double goldRingPassedAt(long seed, int slot) {
        int gap = slot >> 1;
        double from = gapStart(seed, gap);
        double to = wormhole(seed, gap, true, true).distance();
        GoldRing ring = goldRing(seed, slot, from, to);
        if (ring != null) return ring.distance();
        // Must agree with the placement in goldRing, or empty slots would count as passed in the
        // wrong place.
        return (slot & 1) == 0 ? (from + to) / 2 : to;
    }

    /** First gold slot that may lie at or beyond {@code progress}. */
    public static int firstGoldSlotAtOrAfter(double progress) {
        // Two slots per gap, and gap i ends at wormhole i.
        return firstIndexAtOrAfter(progress) * 2;
    }

    /** Whether the ship's centre is within {@link GoldRing#TOUCH_RADIUS} of the ring's centre. */
    public static boolean touches(GoldRing ring, float offX, float offY) {
        float dx = ring.x() - offX, dy = ring.y() - offY;
        // A literal, so it must be changed together with TOUCH_RADIUS.
        return dx * dx + dy * dy <= 14.44f; // TOUCH_RADIUS squared
    }

    /** Warp-distance for the distance moved — see {@link #WARP_DISTANCE_SCALE}. */
    public static double warpDistance(double moved) {
        return moved * WARP_DISTANCE_SCALE;
    }

    /** The first wormhole index that may lie at or beyond {@code progress}. */
    public static int firstIndexAtOrAfter(double progress) {
        // Subtracting the largest jitter makes the result at most one index early and never late.
        // For example, progress 1000 gives 3, which sits at 800–940 and is already behind. Callers
        // must skip such wormholes.
        return Math.max(0, (int) Math.floor((progress - FIRST_WORMHOLE - SPACING_JITTER) / SPACING));
    }

    /** Whether the ship's centre is within one and a half radii of the wormhole's centre. */
    public static boolean touches(Wormhole w, float offX, float offY) {
        float dx = w.x() - offX, dy = w.y() - offY;
        // At scale 1 this is 9 units.
        float radius = w.radius() * 1.5f;
        return dx * dx + dy * dy <= radius * radius;
    }

    // --- the bend --------------------------------------------------------------------------

    /**
     * Sideways displacement of the walls at ship-local depth {@code z} — zero at z=0, growing with
     * depth. Two sines make it organic without being noisy.
     */
    public static float bendX(float z, float time) {
        float amp = (float) (Math.sin(time * 0.0091) * 0.22 + Math.sin(time * 0.0233 + 1.3) * 0.12);
        // The quadratic term keeps the wall at the ship still. Amplitude peaks near 0.34, so at
        // depth 100 the walls shift up to 17 units at full strength.
        return bent(time) * amp * z * z / 200f;
    }

    /** Vertical counterpart for the roof and floor. */
    public static float bendY(float z, float time) {
        float amp = (float) (Math.sin(time * 0.0127 + 2.1) * 0.16 + Math.sin(time * 0.0301 + 0.4) * 0.08);
        return bent(time) * amp * z * z / 200f;
    }

    /** The bend's strength at {@code time}: zero until 15 ticks before the opening ends, then a
     *  smooth ease in over {@link #BEND_EASE_TICKS}. */
    private static float bent(float time) {
        // Starts at tick 126 and reaches full strength at tick 186.
        float x = Math.max(0, Math.min(1, (time - OPENING_TICKS + 15) / BEND_EASE_TICKS));
        // Smoothstep has zero slope at both ends, so the bend neither jolts in nor overshoots.
        return x * x * (3 - 2 * x);
    }

    // --- determinism -----------------------------------------------------------------------

    /** splitmix64 — the hash all geometry is derived from. */
    private static long mix(long z) {
        // Changing any constant here moves every layout for every seed.
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        return z ^ (z >>> 31);
    }

    /** A uniform [0,1) from the top 53 bits of a hash. */
    private static double unit(long h) {
        // 53 bits fill a double's mantissa exactly, so the result is always below 1.
        return (h >>> 11) * (1.0 / (1L << 53));
    }
}
