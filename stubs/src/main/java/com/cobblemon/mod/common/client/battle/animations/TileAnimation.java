/** Stand-in for Cobblemon's TileAnimation: an animation of a battle tile; true once it has finished. */
package com.cobblemon.mod.common.client.battle.animations;

import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;

public interface TileAnimation {
    boolean invoke(ActiveClientBattlePokemon pokemon, float deltaTicks);
}
