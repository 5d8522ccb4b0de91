/** Stand-in for Cobblemon's BattleStartedEvent: posted before (cancelable) and after a battle starts. */
package com.cobblemon.mod.common.api.events.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.Cancelable;

public final class BattleStartedEvent {
    private BattleStartedEvent() {
    }

    public static class Pre extends Cancelable {
        private final PokemonBattle battle;

        public Pre(PokemonBattle battle) {
            this.battle = battle;
        }

        public PokemonBattle getBattle() {
            return battle;
        }
    }

    public record Post(PokemonBattle battle) {
        public PokemonBattle getBattle() {
            return battle;
        }
    }
}
