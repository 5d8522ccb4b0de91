/** Stand-in for Cobblemon's ClientParty: the six party slots as the client knows them. */
package com.cobblemon.mod.common.client.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClientParty {
    private final List<Pokemon> slots = new ArrayList<>(Collections.nCopies(6, null));

    public List<Pokemon> getSlots() { return slots; }

    public Pokemon get(int index) {
        return index >= 0 && index < slots.size() ? slots.get(index) : null;
    }

    public void set(int index, Pokemon pokemon) { slots.set(index, pokemon); }
}
