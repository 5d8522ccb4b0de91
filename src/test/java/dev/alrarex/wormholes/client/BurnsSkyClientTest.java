/*
 * Sends a start payload for a client-side Necrozma and checks the head lift over time and after
 * the stop payload. Each run is kept in BurnsSkyClient.runs() by entity id until a stop arrives.
 * The finally block removes it so no run outlives the test.
 */
package dev.alrarex.wormholes.client;

import static dev.alrarex.wormholes.client.WormholesClientTest.toClient;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.alrarex.wormholes.network.BurnsSkyPayload;
import dev.alrarex.wormholes.network.BurnsSkyStopPayload;
import host.Game;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class BurnsSkyClientTest {
    @Test
    void aRunLiftsTheUsersHeadUntilItIsStopped() {
        Entity user = WormholesClientTest.clientPokemon("necrozma", 600, 100, 600);
        Vec3 at = new Vec3(600, 103, 600);
        try {
            toClient(new BurnsSkyPayload(user.getId(), -1, at, new Vec3(0, 0, 1), at.add(0, 0, 20), at.add(0, -3, 20), 20));
            // At the first tick the lift is still 0.
            assertEquals(0f, BurnsSkyClient.headLift(user, 0f));
            Game.GAME.tick(3);
            // Half way up its 6-tick rise, smoothstepped.
            assertEquals(0.5f, BurnsSkyClient.headLift(user, 0f), 1e-6);
            toClient(new BurnsSkyStopPayload(user.getId()));
            // Stopping removes the run, and without a run the lift is 0.
            assertFalse(BurnsSkyClient.runs().containsKey(user.getId()));
            assertEquals(0f, BurnsSkyClient.headLift(user, 0f));
        } finally {
            BurnsSkyClient.runs().remove(user.getId());
            user.discard();
        }
    }
}
