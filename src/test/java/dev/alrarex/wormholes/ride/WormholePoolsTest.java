/*
 * Checks through the /wormholetest command that the wilds draw species from their colour's pool
 * file, that three rings narrow the draw to legendaries, and that the machine's type roll spans
 * every pool.
 */
package dev.alrarex.wormholes.ride;

import static dev.alrarex.wormholes.ride.UltraWarpRideTest.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class WormholePoolsTest {
    /** The species a roll report names. */
    private static Set<String> species(String report) {
        Set<String> names = new TreeSet<>();
        // Takes each name written as cobblemon:<name>= in the report; the TreeSet drops repeats
        // and keeps names sorted for the failure messages.
        Pattern.compile("cobblemon:(\\w+)=").matcher(report).results().forEach(m -> names.add(m.group(1)));
        return names;
    }

    @Test
    void theWildsRollFromTheirColoursPoolFile() {
        // wormhole_pools/green.json: bulbasaur, caterpie, eevee; legendaries celebi, virizion, rayquaza.
        String crag = type("/wormholetest poolroll crag 0 300");
        // This check bounds the draw by the pool; the next one needs every regular species to turn
        // up at least once over the rolls.
        assertTrue(Set.of("bulbasaur", "caterpie", "eevee", "celebi", "virizion", "rayquaza").containsAll(species(crag)), crag);
        assertTrue(species(crag).containsAll(Set.of("bulbasaur", "caterpie", "eevee")), crag);
        // Three rings in the water corner (blue.json) bring only its legendaries.
        String water = type("/wormholetest poolroll water 3 100");
        assertTrue(Set.of("articuno", "suicune", "kyogre", "lugia").containsAll(species(water)), water);
        assertEquals("Not a Wilds world: ultra_jungle\n", type("/wormholetest poolroll ultra_jungle 0 5"));
        // The machine's type roll draws from all four pools: the only grass type is green's bulbasaur.
        assertEquals(Set.of("bulbasaur"), species(type("/wormholetest machineroll grass 50")));
    }
}
