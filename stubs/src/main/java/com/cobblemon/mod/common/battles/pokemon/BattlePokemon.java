/** Stand-in for Cobblemon's BattlePokemon: a Pokémon as it takes part in a battle. */
package com.cobblemon.mod.common.battles.pokemon;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.interpreter.ContextManager;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BattlePokemon {
    public static final Companion Companion = new Companion();
    private final Pokemon originalPokemon, effectedPokemon;
    private final ContextManager contextManager = new ContextManager();
    private BattleActor actor;

    public BattlePokemon(Pokemon originalPokemon, Pokemon effectedPokemon, List<?> first, List<?> second) {
        this.originalPokemon = originalPokemon;
        this.effectedPokemon = effectedPokemon;
    }

    public Pokemon getOriginalPokemon() { return originalPokemon; }
    public Pokemon getEffectedPokemon() { return effectedPokemon; }
    public UUID getUuid() { return effectedPokemon.getUuid(); }
    public PokemonEntity getEntity() { return effectedPokemon.getEntity(); }
    public int getHealth() { return effectedPokemon.getCurrentHealth(); }
    public int getMaxHealth() { return effectedPokemon.getMaxHealth(); }
    public ContextManager getContextManager() { return contextManager; }
    public BattleActor getActor() { return actor; }
    public void setActor(BattleActor actor) { this.actor = actor; }

    public static final class Companion {
        public BattlePokemon safeCopyOf(Pokemon pokemon) {
            return new BattlePokemon(pokemon, pokemon.clone(false, null), new ArrayList<>(), new ArrayList<>());
        }

        public BattlePokemon playerOwned(Pokemon pokemon) {
            return new BattlePokemon(pokemon, pokemon, new ArrayList<>(), new ArrayList<>());
        }
    }
}
