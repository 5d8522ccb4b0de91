/*
 * Drives whole trips through the return portal. TripsTest builds an island and enters it, game
 * ticks let Hyperspace react, and teleports move the player into or out of the return portal's
 * plane. The first two tests check where the player lands and which rift entities appear or
 * vanish. The third shows that text displays carrying the portal tag are refused when added to a
 * level.
 */
package dev.alrarex.hyperspace;

import static dev.alrarex.hyperspace.TripsTest.PLAYER;
import static org.junit.jupiter.api.Assertions.*;

import host.Game;
import java.util.Set;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class PortalsTest {
    @Test
    void walkingIntoTheReturnPortalEndsTheTripAndLeavesARift() {
        try {
            Portals.Entry e = TripsTest.portal(4000, 3000, 60);
            TripsTest.enter(e);
            Zones.Zone zone = Zones.get(e.island);
            // The player arrives in the return portal's plane and is only sent back once they have stepped out of it.
            Game.GAME.tick(2);
            assertEquals(Hyperspace.HYPERSPACE, PLAYER.level().dimension());
            // Three blocks along the zone's normal from the arrival point takes the player out of
            // the arrival plane; the next tick answers with a gate rift near the return spot.
            PLAYER.teleportTo(TripsTest.hyperspace(), zone.ax + zone.nx * 3, zone.ay, zone.az + zone.nz * 3, Set.of(), 0f, 0f);
            Game.GAME.tick(1);
            Rift gate = TripsTest.hyperspace().getEntitiesOfClass(Rift.class, PLAYER.getBoundingBox().inflate(10)).getFirst();
            // The gate sits Rift.HEIGHT above the zone's return spot (rx, ry, rz) and reports
            // itself as a portal.
            assertEquals(new Vec3(zone.rx, zone.ry + Rift.HEIGHT, zone.rz), gate.position());
            assertTrue(gate.portal());
            // Stepping back into its plane takes the player home, where a rift is left behind at the door.
            PLAYER.teleportTo(TripsTest.hyperspace(), zone.rx, zone.ry, zone.rz, Set.of(), 0f, 0f);
            Game.GAME.tick(1);
            assertNull(TripsTest.trip());
            // The player lands at the entry's base (4000.5, 101, 3003) pushed 0.35 further along
            // the +z normal, giving z = 3003.35.
            assertEquals(new Vec3(4000.5, 101, 3003.35), PLAYER.position());
            assertTrue(gate.isRemoved());
            Rift door = Game.GAME.server.overworld().getEntitiesOfClass(Rift.class, PLAYER.getBoundingBox().inflate(3)).getFirst();
            assertTrue(door.open());
            // After 31 more ticks the door's ends() has become non-zero and the island no longer
            // counts as a zone.
            Game.GAME.tick(31);
            assertTrue(door.ends() != 0);
            assertFalse(Zones.isZone(e.island));
        } finally {
            TripsTest.home();
        }
    }

    @Test
    void afterTheArenaIsBuiltItsReturnSpotTakesThePlayerHome() {
        try {
            Portals.Entry e = TripsTest.portal(4100, 3000, 60);
            TripsTest.enter(e);
            Zones.Zone zone = Zones.get(e.island);
            Game.GAME.tick(2);
            Vec3 before = new Vec3(zone.rx, zone.ry, zone.rz);
            // The arena command moves the zone's return spot, and walking into the moved spot must
            // still end the trip.
            Game.type("/hyperspace arena");
            assertNotEquals(before, new Vec3(zone.rx, zone.ry, zone.rz));
            PLAYER.teleportTo(TripsTest.hyperspace(), zone.rx, zone.ry, zone.rz, Set.of(), 0f, 0f);
            Game.GAME.tick(1);
            assertNull(TripsTest.trip());
            assertEquals(Game.GAME.server.overworld(), PLAYER.level());
        } finally {
            TripsTest.home();
        }
    }

    @Test
    void leftoverPortalLabelsAreDroppedWhenLoaded() {
        ServerLevel overworld = Game.GAME.server.overworld();
        Display.TextDisplay label = EntityType.TEXT_DISPLAY.create(overworld);
        label.setPos(4200, 101, 3000);
        // With this tag, adding fails and the label is removed at once. The untagged display at
        // the same spot is accepted, so position plays no part.
        label.addTag("hyperspace_wormholes_portal");
        assertFalse(overworld.addFreshEntity(label));
        assertTrue(label.isRemoved());
        Display.TextDisplay other = EntityType.TEXT_DISPLAY.create(overworld);
        other.setPos(4200, 101, 3000);
        assertTrue(overworld.addFreshEntity(other));
        other.discard();
    }
}
