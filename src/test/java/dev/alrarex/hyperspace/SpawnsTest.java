/*
 * Checks Hyperspace spawning. Cobblemon's own spawn events are cancelled there, and strays gather
 * near a player on a trip and despawn once nobody is close. A trip's pending legendary and mega
 * bosses appear set up for that player, and wild Pokémon loaded into a zone slot with no zone are
 * discarded. The wild helper builds entities without adding them, and other test files reuse it.
 */
package dev.alrarex.hyperspace;

import static dev.alrarex.hyperspace.TripsTest.PLAYER;
import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.entity.SpawnEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import host.Game;
import java.util.List;
import java.util.Set;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

class SpawnsTest {
    /**
     * Creates an entity of the given species at level level0 and places it at (x, y, z) without
     * adding it to the level, so callers decide whether and when it joins. The name level is
     * already taken by the ServerLevel parameter.
     */
    static PokemonEntity wild(ServerLevel level, String species, int level0, double x, double y, double z) {
        PokemonEntity entity = new PokemonEntity(level, PokemonSpecies.getByName(species).create(level0), CobblemonEntities.POKEMON);
        entity.moveTo(x, y, z, 0f, 0f);
        return entity;
    }

    @Test
    void cobblemonsOwnSpawnsAreCancelledInHyperspaceOnly() {
        SpawnEvent<Entity> inside = new SpawnEvent<>(wild(TripsTest.hyperspace(), "eevee", 5, 0, 100, 30000));
        SpawnEvent<Entity> outside = new SpawnEvent<>(wild(Game.GAME.server.overworld(), "eevee", 5, 0, 100, 30000));
        // Both entities share the same coordinates, so only the level each belongs to can explain
        // the different outcomes.
        CobblemonEvents.ENTITY_SPAWN.post(inside, outside);
        assertTrue(inside.isCanceled());
        assertFalse(outside.isCanceled());
    }

    @Test
    void strayPokemonOfTheTripsTierGatherAroundThePlayerAndGoWhenNoOneIsNear() {
        try {
            TripsTest.enter(TripsTest.portal(4600, 3000, 60));
            // 100 ticks give Spawns time to place strays around the newly arrived player.
            Game.GAME.tick(100);
            List<? extends PokemonEntity> strays = Spawns.wild(TripsTest.hyperspace()).stream()
                    .filter(p -> p.distanceToSqr(PLAYER) < 32 * 32).toList();
            // At least two strays within 32 blocks, and at most Spawns.maxNearby plus a margin of
            // five.
            assertTrue(strays.size() >= 2 && strays.size() <= Spawns.maxNearby + 5, strays.toString());
            for (PokemonEntity stray : strays) {
                Pokemon pokemon = stray.getPokemon();
                // The portal's two stars set the tier, so every stray's level lies between
                // DonutBoosts.minLevel(2) and maxLevel(2), and each carries the BORN tag.
                assertTrue(pokemon.getLevel() >= DonutBoosts.minLevel(2) && pokemon.getLevel() <= DonutBoosts.maxLevel(2));
                assertTrue(pokemon.getPersistentData().contains(Spawns.BORN));
            }
            // Moving 100 blocks east and up to y 150 leaves no player near the strays, and ten
            // ticks later all of them are gone.
            PLAYER.teleportTo(TripsTest.hyperspace(), PLAYER.getX() + 100, 150, PLAYER.getZ(), Set.of(), 0f, 0f);
            Game.GAME.tick(10);
            assertTrue(strays.stream().allMatch(Entity::isRemoved));
        } finally {
            TripsTest.home();
        }
    }

    @Test
    void aPendingLegendaryAndMegaComeForTheirPlayer() {
        try {
            Portals.Entry e = TripsTest.portal(4800, 3000, 60);
            e.legendary = "articuno";
            // These fields queue a shiny Articuno and a Charizard mega for the trip; after 40
            // ticks legendaryDone and megaPending show that both have spawned.
            e.legendaryShiny = 1;
            e.mega = "charizard";
            WorldData.Trip trip = TripsTest.enter(e);
            Game.GAME.tick(40);
            assertTrue(trip.legendaryDone);
            assertFalse(trip.megaPending);
            List<? extends PokemonEntity> wild = Spawns.wild(TripsTest.hyperspace());
            Pokemon boss = wild.stream().map(PokemonEntity::getPokemon).filter(Spawns::isBoss).findFirst().orElseThrow();
            assertEquals("articuno", boss.getSpecies().getResourceIdentifier().getPath());
            assertEquals(PLAYER.getUUID(), Spawns.owner(boss));
            // The legendary is owned by the player, has the Spawns.GUARD ability and a scale of 2.
            assertEquals(Spawns.GUARD, boss.getAbility().getName());
            assertEquals(2f, boss.getScaleModifier());
            assertTrue(boss.getShiny());
            Pokemon mega = wild.stream().map(PokemonEntity::getPokemon).filter(p -> Spawns.megaBoss(p) != null).findFirst().orElseThrow();
            assertEquals("charizard", mega.getSpecies().getResourceIdentifier().getPath());
            // The mega is one of Charizard's two mega forms, at Spawns.megaLevel, with an
            // "uncatchable" entry in its persistent data.
            assertTrue(Set.of("mega_x", "mega_y").contains(Spawns.megaBoss(mega)));
            assertEquals(Spawns.megaLevel, mega.getLevel());
            assertNotNull(mega.getPersistentData().get("uncatchable"));
        } finally {
            TripsTest.home();
        }
    }

    @Test
    void wildPokemonLoadedIntoAnEmptySlotAreDiscarded() {
        ServerLevel hyperspace = TripsTest.hyperspace();
        // Slot 63 holds no zone here, so a Pokémon added at its centre is accepted and then
        // removed on the next tick.
        PokemonEntity stale = wild(hyperspace, "eevee", 5, Zones.centre(63).getX(), 100, Zones.ROW_Z);
        assertTrue(hyperspace.addFreshEntity(stale));
        Game.GAME.tick(1);
        assertTrue(stale.isRemoved());
    }
}
