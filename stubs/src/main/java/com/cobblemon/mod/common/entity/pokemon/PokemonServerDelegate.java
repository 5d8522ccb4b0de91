/** Stand-in for Cobblemon's PokemonServerDelegate: the server-side helper of a Pokémon entity. */
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.entity.EntitySideDelegate;
import com.cobblemon.mod.common.battles.BattleRegistry;

public class PokemonServerDelegate implements EntitySideDelegate<PokemonEntity> {
    private final PokemonEntity entity;

    public PokemonServerDelegate(PokemonEntity entity) {
        this.entity = entity;
    }

    public PokemonEntity getEntity() {
        return entity;
    }

    public PokemonBattle getBattle() {
        return entity.getBattleId() == null ? null : BattleRegistry.getBattle(entity.getBattleId());
    }
}
