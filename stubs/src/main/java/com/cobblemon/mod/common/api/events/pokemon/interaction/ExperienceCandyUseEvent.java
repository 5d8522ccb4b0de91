/** Stand-in for Cobblemon's ExperienceCandyUseEvent: a player is about to feed an EXP candy (cancelable). */
package com.cobblemon.mod.common.api.events.pokemon.interaction;

import com.cobblemon.mod.common.api.events.Cancelable;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.server.level.ServerPlayer;

public final class ExperienceCandyUseEvent {
    private ExperienceCandyUseEvent() {
    }

    public static class Pre extends Cancelable {
        private final ServerPlayer player;
        private final Pokemon pokemon;
        private final int experience;

        public Pre(ServerPlayer player, Pokemon pokemon, int experience) {
            this.player = player;
            this.pokemon = pokemon;
            this.experience = experience;
        }

        public ServerPlayer getPlayer() {
            return player;
        }

        public Pokemon getPokemon() {
            return pokemon;
        }

        public int getExperience() {
            return experience;
        }
    }
}
