/** Stand-in for Cobblemon's TMMoveManager: the TM moves a Pokémon can learn (no TM learnsets are kept here). */
package com.cobblemon.mod.common.api.tms;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.Set;

public final class TMMoveManager {
    public static final TMMoveManager INSTANCE = new TMMoveManager();

    private TMMoveManager() {
    }

    /** The TM moves learnable at the Pokémon's level. */
    public Set<MoveTemplate> getLearnableTMsFromPokemon(Pokemon pokemon) {
        return learnableUpTo(pokemon.getLevel());
    }

    /** With no TM learnsets kept here (species hold only level-up moves), no TM is learnable at any level. */
    private Set<MoveTemplate> learnableUpTo(int level) {
        return Set.of();
    }
}
