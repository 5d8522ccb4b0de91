/*
 * Checks /stuck. In the Overworld it is refused with a chat message. Inside Hyperspace it ends a
 * running trip at the entry portal, or with no trip sends the player to the Overworld spawn.
 */
package dev.alrarex.hyperspace;

import static dev.alrarex.hyperspace.TripsTest.PLAYER;
import static org.junit.jupiter.api.Assertions.*;

import host.Game;
import java.util.Set;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class StuckCommandTest {
    @Test
    void stuckLeavesHyperspaceByTheTripOrToTheSpawn() {
        try {
            PLAYER.teleportTo(Game.GAME.server.overworld(), 50.5, 70, 50.5, Set.of(), 0f, 0f);
            assertTrue(Game.type("/stuck").contains("[chat] You can only use this inside Hyperspace.\n"));
            // With a trip, the player goes back out through the portal they came in by, at once.
            TripsTest.enter(TripsTest.portal(3800, 3000, 60));
            Game.type("/stuck");
            assertNull(TripsTest.trip());
            // The entry's base is (3800.5, 101, 3003), and the player lands 0.35 further along the
            // +z normal.
            assertEquals(new Vec3(3800.5, 101, 3003.35), PLAYER.position());
            // Without one, to the Overworld spawn.
            PLAYER.teleportTo(TripsTest.hyperspace(), 10.5, 80, 20000.5, Set.of(), 0f, 0f);
            Game.type("/stuck");
            assertEquals(Level.OVERWORLD, PLAYER.level().dimension());
            // This is the same spawn point TripsTest.home uses, (0.5, 64, 0.5).
            assertEquals(new Vec3(0.5, 64, 0.5), PLAYER.position());
        } finally {
            TripsTest.home();
        }
    }
}
