/*
 * Checks that a second entity of a party Pokémon is removed two seconds after it loads, while the
 * party's own sent-out entity stays. The player, server and tick helper come from
 * UltraWarpRideTest.
 */
package dev.alrarex.wormholes.ride;

import static dev.alrarex.wormholes.ride.UltraWarpRideTest.PLAYER;
import static dev.alrarex.wormholes.ride.UltraWarpRideTest.SERVER;
import static dev.alrarex.wormholes.ride.UltraWarpRideTest.tick;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import kotlin.Unit;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class DuplicatePokemonCleanupTest {
    @Test
    void anotherEntityOfAPartyPokemonGoesTwoSecondsAfterItLoads() {
        ServerLevel overworld = SERVER.overworld();
        Pokemon eevee = PokemonProperties.Companion.parse("eevee level=10").create();
        var party = Cobblemon.INSTANCE.getStorage().getParty(PLAYER);
        party.add(eevee);
        try {
            // sendOut makes the entity that the party tracks as this Pokémon's own.
            PokemonEntity out = eevee.sendOut(overworld, new Vec3(101000.5, 70, 0.5), null, e -> Unit.INSTANCE);
            // A second entity for the same Pokémon, three blocks east of the first.
            PokemonEntity copy = new PokemonEntity(overworld, eevee, CobblemonEntities.POKEMON);
            copy.moveTo(101003.5, 70, 0.5);
            overworld.addFreshEntity(copy);
            // At 39 ticks the copy is still there; one more tick makes 40, which is two seconds at
            // 20 ticks a second.
            tick(39);
            assertFalse(copy.isRemoved());
            tick(1);
            assertTrue(copy.isRemoved(), "not the party's own entity");
            assertFalse(out.isRemoved(), "the party's own entity stays");
        } finally {
            // Even after a failure, discards whichever entity the Pokémon still has and takes it
            // out of the party.
            if (eevee.getEntity() != null) eevee.getEntity().discard();
            party.remove(eevee);
        }
    }
}
