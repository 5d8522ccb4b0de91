/*
 * Vetoes ultra beast spawns through Cobblemon's spawn event. The handler runs at the highest
 * priority and ends with Kotlin's unit value, which the subscription expects.
 */
package dev.alrarex.wormholes;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.events.CobblemonEvents;

import kotlin.Unit;

/**
 * Cancels every Pokémon entity spawn whose species carries Cobblemon's ultra_beast label.
 */
public final class UltraBeastSpawns {
    private UltraBeastSpawns() {}

    public static void register() {
        CobblemonEvents.POKEMON_ENTITY_SPAWN.subscribe(Priority.HIGHEST, event -> {
            if (event.getEntity().getPokemon().getSpecies().getLabels().contains("ultra_beast")) {
                event.cancel();
            }
            return Unit.INSTANCE;
        });
    }
}
