/*
 * Checks that RideLegend.byId returns each constant for its ordinal, and returns NONE for ints
 * outside them, down to Integer.MIN_VALUE.
 */
package dev.alrarex.wormholes.ride;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RideLegendTest {
    @Test
    void byIdMapsEveryInt() {
        for (RideLegend legend : RideLegend.values()) assertEquals(legend, RideLegend.byId(legend.ordinal()));
        assertEquals(RideLegend.NECROZMA, RideLegend.byId(3));
        assertEquals(RideLegend.NONE, RideLegend.byId(4));
        assertEquals(RideLegend.NONE, RideLegend.byId(-1));
        assertEquals(RideLegend.NONE, RideLegend.byId(Integer.MIN_VALUE));
    }
}
