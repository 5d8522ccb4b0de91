/** Stand-in for Cobblemon's PokemonStore: somewhere Pokémon are kept (a party, a PC). */
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.UUID;

public abstract class PokemonStore implements Iterable<Pokemon> {
    private final UUID uuid;

    protected PokemonStore(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public abstract boolean add(Pokemon pokemon);

    public abstract boolean remove(Pokemon pokemon);

    /** Takes the Pokémon out of the store it was in before coming here; its owner's Pokédex then has it as owned. */
    protected void claim(Pokemon pokemon) {
        if (pokemon.getStore() != null && pokemon.getStore() != this) pokemon.getStore().remove(pokemon);
        pokemon.setStore(this);
        UUID owner = pokemon.getOwnerUUID();
        if (owner != null) Cobblemon.INSTANCE.getPlayerDataManager().getPokedexData(owner)
                .record(pokemon.getSpecies().getResourceIdentifier(), PokedexEntryProgress.OWNED);
    }
}
