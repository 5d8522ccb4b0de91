/*
 * On the server, calls recall() on each party Pokémon whose entity is present and not removed; the
 * one the player is riding is left out.
 */
package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.server.level.ServerPlayer;

// Recalls the player's sent-out party Pokémon, except the one being ridden.
final class Recall {

    static void sentOut(ServerPlayer player) {
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            PokemonEntity entity = pokemon.getEntity();
            // Skips Pokémon without an entity, and ones already removed.
            if (entity == null || entity.isRemoved() || entity == player.getVehicle()) {
                continue;
            }
            pokemon.recall();
        }
    }
}
