/** Stand-in for the RCT API's BattleState: an RCT battle, its Cobblemon battle and, once over, its winners. */
package com.gitlab.srcmc.rctapi.api.battle;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.gitlab.srcmc.rctapi.api.trainer.Trainer;
import java.util.List;

public class BattleState {
    private final PokemonBattle battle;
    private final List<Trainer> winners;

    public BattleState(PokemonBattle battle, List<Trainer> winners) {
        this.battle = battle;
        this.winners = winners;
    }

    public PokemonBattle getBattle() { return battle; }
    public List<Trainer> getWinners() { return winners; }
}
