/** Stand-in for Cobblemon's Flavour: the five berry flavours. */
package com.cobblemon.mod.common.api.cooking;

public enum Flavour {
    SPICY, DRY, SWEET, BITTER, SOUR
}
