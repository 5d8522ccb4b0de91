/** Stand-in for Cobblemon's PokemonCapturedEvent: a player caught a Pokémon. */
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.entity.pokeball.EmptyPokeBallEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.server.level.ServerPlayer;

public record PokemonCapturedEvent(Pokemon pokemon, ServerPlayer player, EmptyPokeBallEntity pokeBallEntity) {
    public Pokemon getPokemon() {
        return pokemon;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public EmptyPokeBallEntity getPokeBallEntity() {
        return pokeBallEntity;
    }
}
