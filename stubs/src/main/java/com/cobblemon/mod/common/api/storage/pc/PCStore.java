/** Stand-in for Cobblemon's PCStore: a player's PC boxes, as one list of Pokémon. */
package com.cobblemon.mod.common.api.storage.pc;

import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class PCStore extends PokemonStore {
    private final List<Pokemon> pokemon = new ArrayList<>();

    public PCStore(UUID playerUUID) {
        super(playerUUID);
    }

    @Override
    public boolean add(Pokemon p) {
        claim(p);
        return pokemon.add(p);
    }

    @Override
    public boolean remove(Pokemon p) {
        if (!pokemon.remove(p)) return false;
        p.setStore(null);
        return true;
    }

    @Override
    public Iterator<Pokemon> iterator() {
        return List.copyOf(pokemon).iterator();
    }
}
