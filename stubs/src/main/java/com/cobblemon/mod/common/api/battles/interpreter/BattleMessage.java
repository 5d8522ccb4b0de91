/** Stand-in for Cobblemon's BattleMessage: one Showdown protocol line split into its arguments. */
package com.cobblemon.mod.common.api.battles.interpreter;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.Arrays;
import java.util.List;

public class BattleMessage {
    private final String rawMessage;
    private final String id;
    private final List<String> arguments;

    public BattleMessage(String rawMessage) {
        this.rawMessage = rawMessage;
        String[] parts = rawMessage.split("\\|", -1);
        this.id = parts.length > 1 ? parts[1] : "";
        this.arguments = parts.length > 2 ? Arrays.asList(parts).subList(2, parts.length) : List.of();
    }

    public String getRawMessage() { return rawMessage; }
    public String getId() { return id; }

    public String argumentAt(int index) {
        return index >= 0 && index < arguments.size() ? arguments.get(index) : null;
    }

    public BattlePokemon battlePokemon(int index, PokemonBattle battle) {
        String argument = argumentAt(index);
        if (argument == null) return null;
        String pnx = argument.split(":")[0].trim();
        for (ActiveBattlePokemon active : battle.getActivePokemon()) {
            if (active.getPNX().equals(pnx)) return active.getBattlePokemon();
        }
        return null;
    }
}
