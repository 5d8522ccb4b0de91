/** Stand-in for Cobblemon's MoveTileOffscreenAnimation: slides a tile off the screen over a few ticks. */
package com.cobblemon.mod.common.client.battle.animations;

import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;

public class MoveTileOffscreenAnimation implements TileAnimation {
    private static final float DURATION = 10F;
    private float passed;

    @Override
    public boolean invoke(ActiveClientBattlePokemon pokemon, float deltaTicks) {
        passed += deltaTicks;
        return passed >= DURATION;
    }
}
