/*
 * Checks that a wild Pokémon claimed by OwnEncounters.give for another player's UUID is closed to
 * the test player. Thrown balls do not catch it even at 1 HP, attacks leave its health unchanged,
 * and a PvE battle fails to start. A lead is added to the party so that the battle fails on the
 * claim rather than on an empty party. The finally block discards the wild entity and empties the
 * party.
 */
package dev.alrarex.wormholes.ride;

import static dev.alrarex.wormholes.ride.UltraWarpRideTest.PLAYER;
import static dev.alrarex.wormholes.ride.UltraWarpRideTest.SERVER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.battles.BattleBuilder;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.ErroredBattleStart;
import com.cobblemon.mod.common.entity.pokeball.EmptyPokeBallEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.EntityHitResult;
import org.junit.jupiter.api.Test;

class OwnEncountersTest {
    @Test
    void anotherPlayersEncounterTurnsBallsAndBattlesAway() {
        ServerLevel overworld = SERVER.overworld();
        PokemonEntity wild = PokemonProperties.Companion.parse("magikarp level=5").createEntity(overworld);
        wild.moveTo(96000.5, 70, 0.5);
        // Claimed before it joins its level, as spawnWild and PokemonArrivals do.
        OwnEncounters.give(wild, UUID.randomUUID());
        overworld.addFreshEntity(wild);
        // At 1 HP each ball has its best odds, so five failures point to the claim and not to
        // chance.
        wild.getPokemon().setCurrentHealth(1);
        PLAYER.teleportTo(overworld, 96000.5, 70, 3.5, 0, 0);
        Pokemon lead = PokemonProperties.Companion.parse("magikarp level=5").create();
        var party = Cobblemon.INSTANCE.getStorage().getParty(PLAYER);
        party.add(lead);
        try {
            // Each ball is made to hit the target directly, with no flight. onHitEntity is where a
            // capture would begin.
            for (int i = 0; i < 5; i++) new EmptyPokeBallEntity(overworld, PLAYER).onHitEntity(new EntityHitResult(wild, wild.position()));
            assertTrue(wild.getPokemon().isWild(), "five balls at 1 HP, none may catch it");
            assertFalse(wild.isRemoved());
            float health = wild.getHealth();
            PLAYER.attack(wild);
            assertEquals(health, wild.getHealth(), "nor may the player's blows hurt it");

            // Built with the player's party as their side. The claim makes the builder return an
            // ErroredBattleStart instead of a started battle.
            BattleStartResult battle = BattleBuilder.INSTANCE.pve(PLAYER, wild, null, BattleFormat.Companion.getGEN_9_SINGLES(), false, true, -1f, party);
            assertInstanceOf(ErroredBattleStart.class, battle);
        } finally {
            wild.discard();
            // Each non-null slot is removed, so the shared player leaves with an empty party.
            for (Pokemon pokemon : party) if (pokemon != null) party.remove(pokemon);
        }
    }
}
