package dev.alrarex.wormholes.ride;

import dev.alrarex.wormholes.GameplayConfig;
import dev.alrarex.wormholes.Wormholes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The wormhole colours, each with its render colour, weight and minimum warp distance.
 */
public enum WormholeType {

    // float r, float g, float b, int weight, double minWarpDistance
    BLUE(0.25f, 0.55f, 1.00f, 0, 0),
    /**
     * Only PURPLE's weight is read in pick; the other weights are never used.
     */
    RED(1.00f, 0.22f, 0.20f, 0, 0),
    GOLD(1.00f, 0.78f, 0.20f, 0, 12_000), // legendary - needs a real warp
    GREEN(0.30f, 1.00f, 0.42f, 0, 0),
    WHITE(0.90f, 0.92f, 1.00f, 0, 9_000), // extra rare
    PURPLE(0.72f, 0.34f, 1.00f, 21, 4_000),
    ORANGE(1.00f, 0.55f, 0.10f, 0, 0),
    YELLOW(1.00f, 0.88f, 0.18f, 0, 0),
    WATER(0.10f, 0.32f, 1.00f, 0, 0),
    ;

    public final float r, g, b;

    /** Weight against {@link #DIFFICULTY_WEIGHT}; only PURPLE's is used. */
    private final int weight;
    /** The warp distance (in blocks) at which this type starts appearing. */
    private final double minWarpDistance;

    private static final int DIFFICULTY_WEIGHT = 190;

    // Tuning.
    /** Warp distance per stage; later stages make WHITE and GOLD more likely. */
    private static final double STAGE_EVERY = 20_000;
    private static final int MAX_STAGE = 4;

    WormholeType(float r, float g, float b, int weight, double minWarpDistance) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.weight = weight;
        this.minWarpDistance = minWarpDistance;
    }

    /**
     * Ids are declaration positions, so reordering the constants changes what stored ids mean.
     * Out-of-range ids give BLUE.
     */
    public static WormholeType byId(int id) {
        return id >= 0 && id < values().length ? values()[id] : BLUE;
    }

    /** 0 easiest .. 3 hardest. */
    public int difficulty() {
        return switch (this) {
        case RED -> 3;
        case ORANGE -> 2;
        case GREEN -> 1;
        default -> 0;
        };
    }

    /** The Wilds world this type leads to, OR {@code null} if it isn't one of the four. */
    public @Nullable ResourceKey<Level> wildsWorld() {
        return switch (this) {
        case RED -> Wormholes.WILDS_CLIFF;
        case GREEN -> Wormholes.WILDS_CRAG;
        case YELLOW -> Wormholes.WILDS_CAVE;
        case WATER -> Wormholes.WILDS_WATER;
        default -> null;
        };
    }

    /**
     * Worlds that aren't one of the four Wilds give GREEN.
     */
    public static WormholeType ofWilds(ResourceKey<Level> world) {
        for (WormholeType type : WILDS_COLOURS) {
            if (type.wildsWorld() == world) {
                return type;
            }
        }
        return GREEN;
    }

    public static WormholeType pick(double roll, double warpDistance, boolean gamePlusColors, boolean legendaries) {
        GameplayConfig config = GameplayConfig.get();
        // Below 20,000 blocks this is stage 1, from 20,000 stage 2, and it is capped at 4 from
        // 60,000.
        int stage = Math.min(MAX_STAGE, 1 + (int) (warpDistance / STAGE_EVERY));
        // At 10,000 blocks WHITE gets 1/8; at the cap it gets 1/2.
        double white = warpDistance >= WHITE.minWarpDistance ? stage / 8.0 : 0;
        // With both at the cap, WHITE and GOLD take 1/2 + 1/3, leaving rest at 1/6.
        double gold = !gamePlusColors && legendaries && warpDistance >= GOLD.minWarpDistance ? stage / 12.0 : 0;
        double rest = 1 - white - gold;
        // From 4,000 blocks PURPLE takes 21/211 of the rest, about 9.95%.
        double purple = rest * (warpDistance >= PURPLE.minWarpDistance ? (double) PURPLE.weight / (PURPLE.weight + DIFFICULTY_WEIGHT) : 0);
        double regular = rest - purple;

        List<WormholeType> types = new ArrayList<>(List.of(WHITE, GOLD, PURPLE));
        List<Double> chances = new ArrayList<>(List.of(white, gold, purple));
        if (gamePlusColors) {
            for (WormholeType type : WILDS_COLOURS) {
                types.add(type);
                chances.add(regular / WILDS_COLOURS.size());
            }
        } else {
            // ------------------------------------------------------ WORMHOLE DIFFICULTY SETTINGS
            double km = warpDistance / 1000;
            // red and orange grow more likely with distance, up to a cap
            double red = Math.min(0.3, 0.03 + 0.03 * km);
            // At 5 km red is 0.18 and orange is already capped at 0.4. Red caps at 0.3 from 9 km,
            // which leaves green 0.3.
            double orange = Math.min(0.4, 0.15 + 0.05 * km);
            types.addAll(List.of(RED, ORANGE, GREEN));
            chances.addAll(List.of(regular * red, regular * orange, regular * (1.0 - red - orange)));
        }

        // the player-editable weights scale the base rates
        double total = 0;
        for (int i = 0; i < types.size(); i++) {
            // Each chance is scaled by its config weight under the colour's config name, where
            // WATER is "blue".
            chances.set(i, chances.get(i) * config.colourWeight(types.get(i).colourName()));
            total += chances.get(i);
        }
        if (total <= 0) {
            // everything weighted to zero: an even pick of the Wilds colours, otherwise green
            return gamePlusColors
                    ? WILDS_COLOURS.get(Math.min(WILDS_COLOURS.size() - 1, (int) (roll * WILDS_COLOURS.size())))
                    : GREEN;
        }

        // roll is expected in [0, 1); the types are laid end to end, each taking a span as wide as
        // its chance.
        double at = roll * total;
        for (int i = 0; i < types.size(); i++) {
            // Skipping zero chances keeps a roll of 0 from picking a type that is locked out.
            if (chances.get(i) <= 0) {
                continue; // locked out by the distance, or weighted to zero
            }
            if (at < chances.get(i)) {
                return types.get(i);
            }
            at -= chances.get(i);
        }
        // Rounding can leave "at" past every span; the last type with a positive chance is then
        // used.
        for (int i = types.size() - 1; i >= 0; i--) {
            if (chances.get(i) > 0) {
                return types.get(i);
            }
        }
        return GREEN;
    }

    /** The name the config weights use for this colour; WATER is called blue. */
    public String colourName() {
        return this == WATER ? "blue" : name().toLowerCase(Locale.ROOT);
    }

    // The four Wilds colours
    private static final List<WormholeType> WILDS_COLOURS = List.of(RED, GREEN, YELLOW, WATER);
}
