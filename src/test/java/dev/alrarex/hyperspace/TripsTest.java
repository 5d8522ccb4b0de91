/*
 * Holds the shared fixtures other test files import: the game's player, portal and island setup,
 * entering, looking up the trip, and going home. It also tests how trips end. portal builds ground
 * and an island and returns an Entry; enter passes that to Trips.enter and returns the trip stored
 * in WorldData under the player's UUID. Every test calls home in finally, because all tests share
 * one player and one server.
 */
package dev.alrarex.hyperspace;

import static org.junit.jupiter.api.Assertions.*;

import host.Game;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;

class TripsTest {
    /**
     * Every test file uses this one player, so a test that moves it or starts a trip has to end
     * with home.
     */
    static final ServerPlayer PLAYER = Game.GAME.player;

    /**
     * A grass-topped platform at (x0, 100, z0), the player on it, and the portal entry a donut opens
     * 2.5 blocks ahead, with its island built.
     */
    static Portals.Entry portal(int x0, int z0, int seconds) {
        ServerLevel overworld = Game.GAME.server.overworld();
        // A 41 by 41 slab from y 94 to 100, stone under a grass top, gives the player and the
        // portal solid footing.
        for (BlockPos pos : BlockPos.betweenClosed(x0 - 20, 94, z0 - 20, x0 + 20, 100, z0 + 20))
            overworld.setBlock(pos, (pos.getY() == 100 ? Blocks.GRASS_BLOCK : Blocks.STONE).defaultBlockState(), 3);
        PLAYER.teleportTo(overworld, x0 + 0.5, 101, z0 + 0.5, Set.of(), 0f, 0f);
        Portals.Entry e = new Portals.Entry();
        e.level = overworld;
        // The base is 2.5 blocks ahead of the player along +z, at (x0 + 0.5, 101, z0 + 3).
        e.base = new Vec3(x0 + 0.5, 101, z0 + 3);
        e.normal = new Vec3(0, 0, 1);
        // seconds is the trip length: a value of 2 gives the 40 ticksLeft asserted below.
        e.seconds = seconds;
        e.stars = 2;
        e.types = List.of("fire");
        // Islands held by running trips are passed as busy, so Zones.build picks a different one.
        Set<Integer> busy = new HashSet<>();
        WorldData.get(Game.GAME.server).trips.values().forEach(t -> busy.add(t.island));
        e.island = Zones.build(PLAYER, hyperspace(), overworld, e.base, e.normal, busy, false);
        return e;
    }

    /** Steps through the entry's portal and returns the trip. */
    static WorldData.Trip enter(Portals.Entry e) {
        // The test fails at once if Trips.enter refuses the entry.
        assertTrue(Trips.enter(PLAYER, e));
        return trip();
    }

    static WorldData.Trip trip() {
        return WorldData.get(Game.GAME.server).trips.get(PLAYER.getUUID());
    }

    static ServerLevel hyperspace() {
        return Game.GAME.server.getLevel(Hyperspace.HYPERSPACE);
    }

    /** Ends any trip and puts the player back in the Overworld. */
    static void home() {
        Trips.leave(PLAYER, false);
        PLAYER.teleportTo(Game.GAME.server.overworld(), 0.5, 64, 0.5, Set.of(), 0f, 0f);
        Game.printed();
    }

    @Test
    void aTripCountsDownOnTheActionBarAndSendsThePlayerBackWhenItEnds() {
        try {
            Portals.Entry e = portal(3000, 3000, 2);
            WorldData.Trip trip = enter(e);
            assertEquals(Hyperspace.HYPERSPACE, PLAYER.level().dimension());
            assertEquals(40, trip.ticksLeft);
            Zones.Zone zone = Zones.get(e.island);
            assertEquals(new Vec3(zone.ax, zone.ay, zone.az), PLAYER.position());
            // With 40 ticks left, the action bar already reads 0m 01s.
            assertTrue(Game.type("/help").contains("[action bar] Time Remaining: 0m 01s"));
            // After tick(21) the trip is gone, the player is back 0.35 past the portal base, and
            // the island is freed.
            Game.GAME.tick(21);
            assertNull(trip());
            assertEquals(Level.OVERWORLD, PLAYER.level().dimension());
            assertEquals(new Vec3(3000.5, 101, 3003.35), PLAYER.position());
            assertFalse(Zones.isZone(e.island));
        } finally {
            home();
        }
    }

    @Test
    void deathsLostIslandsAndSecondPortalsEndTrips() {
        try {
            // A death ends the trip where the player is, and frees the island.
            Portals.Entry first = portal(3200, 3000, 60);
            enter(first);
            // A death ends the trip but leaves the player in Hyperspace, and the island stops
            // being a zone at once.
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(PLAYER, PLAYER.damageSources().magic()));
            assertNull(trip());
            assertEquals(Hyperspace.HYPERSPACE, PLAYER.level().dimension());
            assertFalse(Zones.isZone(first.island));
            // Inside Hyperspace a trip blocks another portal; outside it the old trip is dropped.
            Portals.Entry second = portal(3400, 3000, 60);
            WorldData.Trip trip = enter(second);
            Portals.Entry third = portal(3600, 3000, 60);
            // Standing in Hyperspace while a trip runs, the new entry is refused and the old trip
            // is kept.
            PLAYER.teleportTo(hyperspace(), 0.5, 101, 20000.5, Set.of(), 0f, 0f);
            assertFalse(Trips.enter(PLAYER, third));
            assertEquals(trip, trip());
            // From the Overworld the same entry succeeds, and the earlier trip's island is
            // released.
            PLAYER.teleportTo(Game.GAME.server.overworld(), 3600.5, 101, 3000.5, Set.of(), 0f, 0f);
            assertEquals(third.island, enter(third).island);
            assertFalse(Zones.isZone(second.island));
            // A trip whose island is gone ends once the player has been around 20 ticks.
            Zones.release(hyperspace(), third.island);
            Game.GAME.tick(2);
            assertNull(trip());
            assertEquals(Level.OVERWORLD, PLAYER.level().dimension());
        } finally {
            home();
        }
    }
}
