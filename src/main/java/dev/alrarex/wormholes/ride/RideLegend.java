/*
 * Maps the legendary a ride uses to and from an int id by declaration position, with NONE as the
 * fallback for any id outside the table.
 */
package dev.alrarex.wormholes.ride;

/**
 * The legendary a ride is flown on, or NONE for any other mount. The ordinal goes on the wire and
 * indexes the four-row colour tables, so the order is fixed.
 */
public enum RideLegend {

    NONE,
    SOLGALEO,
    LUNALA,
    NECROZMA;

    /**
     * Cached once because values() returns a new array on every call.
     */
    private static final RideLegend[] VALUES = values();

    /**
     * Ids are declaration positions. Out-of-range ids give NONE, since the synced and sent ints
     * are unchecked.
     */
    public static RideLegend byId(int id) {
        return id >= 0 && id < VALUES.length ? VALUES[id] : NONE;
    }
}
