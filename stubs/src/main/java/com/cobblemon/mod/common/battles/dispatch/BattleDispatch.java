/** Stand-in for Cobblemon's BattleDispatch: one queued step of battle interpretation. */
package com.cobblemon.mod.common.battles.dispatch;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;

public interface BattleDispatch {
    DispatchResult invoke(PokemonBattle battle);
}
