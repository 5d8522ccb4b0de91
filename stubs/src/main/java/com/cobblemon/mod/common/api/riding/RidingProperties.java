/** Stand-in for Cobblemon's RidingProperties: the riding styles a Pokémon supports. */
package com.cobblemon.mod.common.api.riding;

import com.cobblemon.mod.common.api.riding.behaviour.RidingBehaviourSettings;
import java.util.Map;

public record RidingProperties(Map<RidingStyle, RidingBehaviourSettings> behaviours) {
    public Map<RidingStyle, RidingBehaviourSettings> getBehaviours() {
        return behaviours;
    }
}
