/** Stand-in for Cobblemon's RidingBehaviourSettings: how a Pokémon rides in one style. */
package com.cobblemon.mod.common.api.riding.behaviour;

import com.cobblemon.mod.common.api.riding.RidingStyle;

public record RidingBehaviourSettings(RidingStyle style, float speed) {
}
