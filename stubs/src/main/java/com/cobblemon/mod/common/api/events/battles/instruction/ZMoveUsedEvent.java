/** Stand-in for Cobblemon's ZMoveUsedEvent: a battler used its Z-Power. */
package com.cobblemon.mod.common.api.events.battles.instruction;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public record ZMoveUsedEvent(PokemonBattle battle, BattlePokemon pokemon) {
    public PokemonBattle getBattle() {
        return battle;
    }

    public BattlePokemon getPokemon() {
        return pokemon;
    }
}
