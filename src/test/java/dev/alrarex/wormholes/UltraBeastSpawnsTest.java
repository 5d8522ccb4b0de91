/*
 * Checks that a listener on Cobblemon's spawn event cancels Ultra Beasts while letting other
 * Pokémon through, legendaries included. Each check builds an entity, posts a SpawnEvent for it as
 * the spawner would, and reads whether any listener cancelled it.
 */
package dev.alrarex.wormholes;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.entity.SpawnEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import host.Game;
import org.junit.jupiter.api.Test;

class UltraBeastSpawnsTest {
    /** Cobblemon's spawner asking whether this Pokémon may spawn; true when it may. */
    private static boolean spawns(String species) {
        // The entity is made for the overworld but never added to it; only the event sees it.
        PokemonEntity entity = PokemonProperties.Companion.parse(species).createEntity(Game.GAME.server.overworld());
        SpawnEvent<PokemonEntity> event = new SpawnEvent<>(entity);
        CobblemonEvents.POKEMON_ENTITY_SPAWN.post(event);
        return !event.isCanceled();
    }

    @Test
    void ultraBeastsNeverSpawnNaturally() {
        assertFalse(spawns("buzzwole"));
        assertFalse(spawns("naganadel"));
        assertTrue(spawns("charmander"));
        // Mewtwo spawning shows the rule is about Ultra Beasts, not rare Pokémon in general.
        assertTrue(spawns("mewtwo"));
    }
}
