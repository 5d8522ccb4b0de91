/** Stand-in for Cobblemon's PokemonHerdSpawnDetail: a spawn pool entry for a herd, a leader with followers. */
package com.cobblemon.mod.common.api.spawning.detail;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import java.util.ArrayList;
import java.util.List;
import kotlin.ranges.IntRange;

public class PokemonHerdSpawnDetail extends SpawnDetail {
    private List<Herdable> herdablePokemon = new ArrayList<>();
    private IntRange levelRange;

    public List<Herdable> getHerdablePokemon() {
        return herdablePokemon;
    }

    public void setHerdablePokemon(List<Herdable> herdablePokemon) {
        this.herdablePokemon = herdablePokemon;
    }

    public IntRange getLevelRange() {
        return levelRange;
    }

    public void setLevelRange(IntRange levelRange) {
        this.levelRange = levelRange;
    }

    public static class Herdable {
        private PokemonProperties pokemon;
        private boolean leader;
        private boolean follower;

        public PokemonProperties getPokemon() {
            return pokemon;
        }

        public void setPokemon(PokemonProperties pokemon) {
            this.pokemon = pokemon;
        }

        public boolean getLeader() {
            return leader;
        }

        public void setLeader(boolean leader) {
            this.leader = leader;
        }

        public boolean getFollower() {
            return follower;
        }

        public void setFollower(boolean follower) {
            this.follower = follower;
        }
    }
}
