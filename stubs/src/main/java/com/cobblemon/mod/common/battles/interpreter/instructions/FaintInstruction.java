/** Stand-in for Cobblemon's FaintInstruction: the |faint| line, which knocks out the Pokémon it names. */
package com.cobblemon.mod.common.battles.interpreter.instructions;

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFaintedEvent;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public class FaintInstruction {
    private final BattlePokemon faintingPokemon;

    public FaintInstruction(PokemonBattle battle, BattleMessage message) {
        this.faintingPokemon = message.battlePokemon(0, battle);
    }

    public BattlePokemon getFaintingPokemon() { return faintingPokemon; }

    /**
     * Only zeroes health and posts the event; Cobblemon's also announces the faint in the battle's
     * chat.
     */
    public void invoke(PokemonBattle battle) {
        if (faintingPokemon == null) return;
        faintingPokemon.getEffectedPokemon().setCurrentHealth(0);
        CobblemonEvents.BATTLE_FAINTED.post(new BattleFaintedEvent(battle, faintingPokemon));
    }
}
