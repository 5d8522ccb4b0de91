/** Stand-in for Cobblemon's PartyStore: up to six Pokémon in slots. */
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class PartyStore extends PokemonStore {
    private final Pokemon[] slots = new Pokemon[6];

    public PartyStore(UUID uuid) {
        super(uuid);
    }

    public int size() {
        return slots.length;
    }

    public Pokemon get(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : null;
    }

    public List<Pokemon> getSlots() {
        return Arrays.asList(slots.clone());
    }

    @Override
    public boolean add(Pokemon pokemon) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                set(i, pokemon);
                return true;
            }
        }
        return false;
    }

    public void set(int slot, Pokemon pokemon) {
        if (slots[slot] != null) slots[slot].setStore(null);
        slots[slot] = pokemon;
        if (pokemon != null) claim(pokemon);
    }

    @Override
    public boolean remove(Pokemon pokemon) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == pokemon) {
                slots[i] = null;
                pokemon.setStore(null);
                return true;
            }
        }
        return false;
    }

    public Pokemon get(UUID pokemonId) {
        for (Pokemon p : this) if (p.getUuid().equals(pokemonId)) return p;
        return null;
    }

    public void heal() {
        for (Pokemon p : this) p.heal();
    }

    public List<BattlePokemon> toBattleTeam(boolean clone, boolean healPokemon, UUID leadingPokemon) {
        List<BattlePokemon> team = new ArrayList<>();
        for (Pokemon p : this) {
            if (healPokemon) p.heal();
            if (p.isFainted()) continue;
            BattlePokemon battler = clone ? BattlePokemon.Companion.safeCopyOf(p) : BattlePokemon.Companion.playerOwned(p);
            if (p.getUuid().equals(leadingPokemon)) team.addFirst(battler);
            else team.add(battler);
        }
        return team;
    }

    @Override
    public Iterator<Pokemon> iterator() {
        return Arrays.stream(slots).filter(Objects::nonNull).toList().iterator();
    }
}
