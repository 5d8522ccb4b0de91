/** Stand-in for Cobblemon's BattleSide: the actors on one side of a battle. */
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import java.util.ArrayList;
import java.util.List;

public class BattleSide {
    private final BattleActor[] actors;
    private PokemonBattle battle;

    public BattleSide(BattleActor... actors) {
        this.actors = actors;
        for (BattleActor actor : actors) actor.setSide(this);
    }

    public BattleActor[] getActors() { return actors; }
    public PokemonBattle getBattle() { return battle; }

    public void setBattle(PokemonBattle battle) {
        this.battle = battle;
        for (BattleActor actor : actors) actor.setBattle(battle);
    }

    public BattleSide getOppositeSide() {
        return battle.getSide1() == this ? battle.getSide2() : battle.getSide1();
    }

    public List<ActiveBattlePokemon> getActivePokemon() {
        List<ActiveBattlePokemon> all = new ArrayList<>();
        for (BattleActor actor : actors) all.addAll(actor.getActivePokemon());
        return all;
    }
}
