/** Stand-in for Cobblemon's BattleFaintedEvent: a battler fainted in a battle. */
package com.cobblemon.mod.common.api.events.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public record BattleFaintedEvent(PokemonBattle battle, BattlePokemon killed) {
    public PokemonBattle getBattle() {
        return battle;
    }

    public BattlePokemon getKilled() {
        return killed;
    }
}
