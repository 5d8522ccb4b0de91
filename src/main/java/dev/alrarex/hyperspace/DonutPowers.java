package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokeball.PokeBallCaptureCalculatedEvent;
import com.cobblemon.mod.common.api.pokeball.catching.CaptureContext;
import com.cobblemon.mod.common.pokemon.Pokemon;

import dev.alrarex.wormholes.GameplayConfig;

import java.util.List;

import kotlin.Unit;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/**
 * The power levels a donut grants.
 */
public record DonutPowers(
        /** Makes Pokémon larger. */
        int humungo,
        /** Makes Pokémon smaller. */
        int teensy,
        /** Item chance and big haul. */
        int sour,
        /** Encounter cap and catching power. */
        int dry
) {
    /**
     * All levels zero. load also returns this for arrays of the wrong length.
     */
    public static final DonutPowers NONE = new DonutPowers(0, 0, 0, 0);

    /** A flavour gains one level for each of these scores it reaches. */
    private static final int[] SCORES = {120, 200, 300};
    /** From this many ingredients on, sweetness gives humungo instead of teensy. */
    private static final int BIG_DONUT = 5;
    /**
     * Indexed by level - 1. These are the bounds of the 0..255 roll passed to scale: humungo Lv. 1
     * rolls 128..255, teensy Lv. 3 rolls 0..31.
     */
    private static final int[] HUMUNGO_FROM = {128, 160, 224};
    private static final int[] TEENSY_TO = {127, 95, 31};
    /** Item chance by sour level. */
    private static final float[] ITEM_CHANCE = {0f, 0.25f, 0.5f, 1f};
    /**
     * Indexed by level 0..3, so index 0 gives nothing.
     */
    private static final int[] BIG_HAUL = {0, 2, 3, 5};
    private static final int[] ENCOUNTER_EXTRA = {0, 3, 6, 9};
    /** Chance to turn a failed capture into a success, by dry level. */
    private static final float[] CATCHING = {0f, 0.1f, 0.2f, 0.3f};

    /**
     * Gives failed captures in Hyperspace a chance to succeed, scaled by the
     * thrower's catching power.
     */
    public static void register() {
        // Only failed captures are changed, and only for a server player in Hyperspace with an
        // active trip.
        CobblemonEvents.POKE_BALL_CAPTURE_CALCULATED.subscribe(Priority.HIGH, (PokeBallCaptureCalculatedEvent event) -> {
            if (event.getCaptureResult().isSuccessfulCapture()) return Unit.INSTANCE;
            if (!(event.getThrower() instanceof ServerPlayer player)) return Unit.INSTANCE;
            if (!player.level().dimension().equals(Hyperspace.HYPERSPACE)) return Unit.INSTANCE;
            WorldData.Trip trip = WorldData.get(player.level().getServer()).trips.get(player.getUUID());
            // For example, dry 2 with multiplier 1 gives a 20% chance to turn the failure into a
            // success.
            if (trip != null
                    && player.getRandom().nextFloat()
                    < CATCHING[trip.powers.dry] * (float) GameplayConfig.get().catchingPowerMultiplier)
                event.setCaptureResult(CaptureContext.Companion.successful(false));
            return Unit.INSTANCE;
        });
    }

    /**
     * Only flavours tied for the top score get levels; sweetness becomes
     * humungo on big donuts and teensy otherwise.
     */
    public static DonutPowers of(List<String> flavours) {
        // Index 0 is sweetness, 2 is sour and 4 is dry.
        int[] counts = DonutBoosts.flavours(flavours);
        // top starts at 0, so with no flavour at all every score ties at 0 and still reaches no
        // level.
        int top = 0;
        for (int score : counts) top = Math.max(top, score);
        int sweet = level(counts[0], top);
        boolean big = flavours.size() >= BIG_DONUT;
        return new DonutPowers(
                big ? sweet : 0,
                big ? 0 : sweet,
                level(counts[2], top),
                level(counts[4], top));
    }

    /**
     * A score below the top gives no level even if it passes thresholds. At the top, 250 reaches
     * 120 and 200, which is Lv. 2. The most is 3, which matches the four-entry tables.
     */
    private static int level(int score, int top) {
        if (score < top) return 0;
        int level = 0;
        for (int limit : SCORES) if (score >= limit) level++;
        return level;
    }

    public void describe(List<String> lines) {
        if (humungo > 0) lines.add("Humungo Power Lv. " + humungo);
        if (teensy > 0) lines.add("Teensy Power Lv. " + teensy);
        if (sour > 0) {
            lines.add("Item Power Lv. " + sour);
            lines.add("Big Haul Lv. " + sour);
        }
        if (dry > 0) {
            lines.add("Encounter Power Lv. " + dry);
            lines.add("Catching Power Lv. " + dry);
        }
    }

    /** Rescales the Pokémon according to its humungo or teensy level. */
    public void size(Pokemon caught, RandomSource random) {
        // If both levels are set, humungo wins.
        if (humungo > 0) caught.setScaleModifier(strength(
                scale(HUMUNGO_FROM[humungo - 1], 255, random),
                GameplayConfig.get().humungoPowerMultiplier));
        else if (teensy > 0) caught.setScaleModifier(strength(
                scale(0, TEENSY_TO[teensy - 1], random),
                GameplayConfig.get().teensyPowerMultiplier));
    }

    /** Scales the distance from 1 by the multiplier, never going below 0.1. */
    private static float strength(float after, double multiplier) {
        // For example, after 1.4 with multiplier 0.5 gives 1.2. Multiplier 0 leaves the size at 1.
        return Math.max(0.1f, 1f + (after - 1f) * (float) multiplier);
    }

    private static float scale(int from, int to, RandomSource random) {
        // Rolls an integer in from..to inclusive and maps 0..255 to 0.5..1.5. 128 gives about 1.0,
        // so humungo rolls only grow and teensy rolls only shrink.
        return 0.5f + (from + random.nextInt(to - from + 1)) / 255f;
    }

    /** Item chance from the sour level, capped at 1. */
    public float itemChance() {
        // For example, sour 2 with multiplier 3 gives 1.5, capped to 1.
        return Math.min(1f, ITEM_CHANCE[sour] * (float) GameplayConfig.get().itemPowerMultiplier);
    }

    /** Big haul amount from the sour level. */
    public int bigHaul() {
        // Math.round rounds halves up: 3 × 1.5 = 4.5 gives 5.
        return (int) Math.round(BIG_HAUL[sour] * GameplayConfig.get().bigHaulPowerMultiplier);
    }

    /** Raises the nearby cap by the encounter power. */
    public int nearbyCap(int base) {
        return base + (int) Math.round(ENCOUNTER_EXTRA[dry] * GameplayConfig.get().encounterPowerMultiplier);
    }

    /** The levels in the order humungo, teensy, sour, dry. */
    public int[] saved() {
        return new int[] {humungo, teensy, sour, dry};
    }

    /**
     * Expects the four-entry layout written by saved(). Any other length loads as NONE.
     */
    public static DonutPowers load(int[] levels) {
        return levels.length == 4 ? new DonutPowers(levels[0], levels[1], levels[2], levels[3]) : NONE;
    }
}
