/** Stand-in for Cobblemon's ActiveBattlePokemon: one active slot of an actor and the Pokémon in it. */
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ActiveBattlePokemon implements Targetable {
    private final BattleActor actor;
    private BattlePokemon battlePokemon;

    public ActiveBattlePokemon(BattleActor actor, BattlePokemon battlePokemon) {
        this.actor = actor;
        this.battlePokemon = battlePokemon;
    }

    public BattleActor getActor() { return actor; }
    public PokemonBattle getBattle() { return actor.getBattle(); }
    public BattlePokemon getBattlePokemon() { return battlePokemon; }
    public void setBattlePokemon(BattlePokemon battlePokemon) { this.battlePokemon = battlePokemon; }

    @Override
    public String getPNX() {
        return actor.getShowdownId() + (char) ('a' + Math.max(0, actor.getActivePokemon().indexOf(this)));
    }

    public Vec3 getSendOutPosition() {
        Entity entity = actor instanceof EntityBackedBattleActor<?> backed ? backed.getEntity() : null;
        return entity == null ? null : entity.position();
    }

    public Targetable getOppositeOpponent() {
        List<ActiveBattlePokemon> foes = actor.getSide().getOppositeSide().getActivePokemon();
        int index = actor.getActivePokemon().indexOf(this);
        return foes.isEmpty() ? null : foes.get(Math.min(Math.max(index, 0), foes.size() - 1));
    }
}
