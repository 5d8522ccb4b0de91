/*
 * Supplies the wormholes of a warp tunnel by index, in one of two modes. A seeded layout asks
 * WarpTunnel for each wormhole and can force every one to a single type and ring count. A fixed
 * layout returns a stored list, then one green "uncharted" wormhole past its end, then wormholes
 * at infinite distance. warpDistance and firstIndexAtOrAfter go through WarpTunnel only in seeded
 * mode; a fixed layout uses the raw distance moved and scans from index 0. firstWormholeAfter
 * combines both of these with wormhole().
 */
package dev.alrarex.wormholes.ride;

import dev.alrarex.wormholes.ride.WarpTunnel.Wormhole;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class TunnelLayout {

    /**
     * How far past the last fixed wormhole the uncharted one sits: a last distance of 1000 puts it
     * at 1400.
     */
    private static final double UNCHARTED_GAP = 400;
    private static final float UNCHARTED_SCALE = 2.2f;

    private final long seed;

    /**
     * Null means a seeded layout; otherwise this list's size is also the index of the uncharted
     * wormhole.
     */
    @Nullable
    private final List<Wormhole> fixed;

    private final List<String> names;

    private final boolean gameColours;
    private final boolean legendaries;

    @Nullable
    private final WormholeType only;
    private final int onlyRings;

    private TunnelLayout(long seed, @Nullable List<Wormhole> fixed, List<String> names,
            boolean gameColours, boolean legendaries, @Nullable WormholeType only, int onlyRings) {
        this.seed = seed;
        this.fixed = fixed;
        this.names = names;
        this.gameColours = gameColours;
        this.legendaries = legendaries;
        this.only = only;
        this.onlyRings = onlyRings;
    }

    public static TunnelLayout seeded(long seed) {
        return seeded(seed, true, true);
    }

    public static TunnelLayout seeded(long seed, boolean gameColours, boolean legendaries) {
        return seeded(seed, gameColours, legendaries, null, 0);
    }

    public static TunnelLayout seeded(long seed, boolean gameColours, boolean legendaries,
            @Nullable WormholeType only, int onlyRings) {
        return new TunnelLayout(seed, null, List.of(), gameColours, legendaries, only, onlyRings);
    }

    public static TunnelLayout fixed(long seed, List<Wormhole> wormholes, List<String> names) {
        return new TunnelLayout(seed, List.copyOf(wormholes), List.copyOf(names), true, true, null, 0);
    }

    public boolean gameColours() {
        return gameColours;
    }

    public boolean legendaries() {
        return legendaries;
    }

    @Nullable
    public WormholeType only() {
        return only;
    }

    public int onlyRings() {
        return onlyRings;
    }

    public boolean isFixed() {
        return fixed != null;
    }

    public Wormhole wormhole(int index) {
        if (fixed == null) {
            Wormhole w = WarpTunnel.wormhole(seed, index, gameColours, legendaries);
            if (only == null) return w;
            // Keeps the seeded index, distance, position and scale, and swaps in the forced rings
            // and type.
            return new Wormhole(w.index(), w.distance(), w.x(), w.y(), onlyRings, only, w.scale());
        }
        if (index < fixed.size()) return fixed.get(index);
        if (index == fixed.size()) {
            // With an empty list, the uncharted wormhole is index 0, at distance 400.
            double last = fixed.isEmpty() ? 0 : fixed.getLast().distance();
            return new Wormhole(index, last + UNCHARTED_GAP, 0, 0, 0, WormholeType.GREEN, UNCHARTED_SCALE);
        }
        // Infinite distance means firstWormholeAfter stops here for any finite progress, so its
        // scan always ends in fixed mode.
        return new Wormhole(index, Double.POSITIVE_INFINITY, 0, 0, 0, WormholeType.BLUE);
    }

    public boolean isUncharted(int index) {
        return fixed != null && index == fixed.size();
    }

    public double warpDistance(double moved) {
        return fixed == null ? WarpTunnel.warpDistance(moved) : moved;
    }

    @Nullable
    public String name(int index) {
        return index >= 0 && index < names.size() ? names.get(index) : null;
    }

    public int firstIndexAtOrAfter(double progress) {
        return fixed == null ? WarpTunnel.firstIndexAtOrAfter(progress) : 0;
    }

    public int firstWormholeAfter(double progress) {
        int index = firstIndexAtOrAfter(progress);
        while (wormhole(index).distance() <= progress) index++;
        return index;
    }
}
