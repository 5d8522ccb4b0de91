/*
 * Checks that PokemonTags reads species lists from the data pack's tags when the server reloads,
 * keeping their order, and gives an empty list for an unknown tag.
 */
package dev.alrarex.wormholes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Game;
import java.util.List;
import org.junit.jupiter.api.Test;

class PokemonTagsTest {
    @Test
    void theDataPacksTagsAreReadAtTheServersReload() {
        // Reading Game.GAME first initialises the shared game, so the server has loaded its data
        // before PokemonTags is asked.
        Game.GAME.getClass();
        assertEquals(List.of("caterpie", "pidgey", "zubat", "magikarp", "sandshrew", "machop"),
                PokemonTags.get(Wormholes.id("wormhole_lv1")));
        assertTrue(PokemonTags.get(Wormholes.id("legendaries")).contains("mewtwo"));
        assertTrue(PokemonTags.get(Wormholes.id("no_such_tag")).isEmpty());
    }
}
