package dev.alrarex.wormholes.ride;

/** Server-side stamina counter for a ride, kept in half sections. */
public final class Stamina {
    /** Number of bar sections. */
    public static final int SECTIONS = 18;
    /**
     * 18 sections make 36 halves.
     */
    private static final int MAX_HALVES = SECTIONS * 2;
    /** Ticks between drain steps. */
    public static final int DRAIN_INTERVAL_TICKS = 100;
    /** +3% speed and drain per ring, no cap. */
    public static final double RING_BONUS = 0.03;

    private double halves = MAX_HALVES; // fractional, since drain scales with the ring bonus
    private int rings;

    public void tick(int rideTick) {
        // A rideTick of 0 also counts as a drain step.
        if (rideTick % DRAIN_INTERVAL_TICKS != 0) return;
        // One section per step, scaled by rings. For example, 5 rings drain 2 × 1.15 = 2.3 halves.
        // With no rings a full bar lasts 18 steps, which is 1800 ticks.
        halves = Math.max(0, halves - 2.0 * (1.0 + rings * RING_BONUS));
    }

    public void collectRing() {
        rings++;
        // rings restore one section unless stamina is already exhausted
        if (halves > 0) halves = Math.min(MAX_HALVES, halves + 2.0);
    }

    /**
     * Rounded up, so any leftover fraction shows as a half; 0.3 shows as 1.
     */
    public int halves() { return (int) Math.ceil(halves); }
    /** Speed multiplier for the ride engine, from the ring chain. */
    public float speedFactor() { return (float) (1.0 + rings * RING_BONUS); }
    public boolean exhausted() { return halves <= 0; }
}
