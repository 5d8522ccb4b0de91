/** Stand-in for Cobblemon's RidingStyle: on land, in liquid or in the air. */
package com.cobblemon.mod.common.api.riding;

public enum RidingStyle {
    LAND, LIQUID, AIR
}
