package dev.alrarex.wormholes.modes;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A version of the gameplay (or: <i>Hyperspace & Wormholes</i>
 * is played in this way).
 */
public enum HwMode {

    /**
     * Everything is available from the start and nothing is gated or withheld.
     */
    STANDARD,

    /** Gated play, advanced step by step. */
    PROGRESSION;

    /** The value stored on players. */
    public String id() {
        // Locale.ROOT keeps the stored id the same on any server locale. Renaming a constant
        // changes its id, and players who stored the old one then read as unchosen.
        return name().toLowerCase(Locale.ROOT);
    }

    /** The name of the mode, as the choice screen shows it. */
    public String translationKey() {
        return "mode.hyperspace_wormholes." + id();
    }

    /** The mode named by {@code id}, or {@code null} for a value this install doesn't know. */
    @Nullable
    public static HwMode byId(@Nullable String id) {
        if (id == null) return null;
        for (HwMode mode : values()) {
            // Input is trimmed and lowercased first, so " Progression " still finds PROGRESSION.
            if (mode.id().equals(id.trim().toLowerCase(Locale.ROOT))) return mode;
        }
        return null;
    }
}
