package dev.alrarex.wormholes.client;

import static dev.alrarex.wormholes.client.WormholesClientTest.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alrarex.wormholes.network.RoarPayload;
import dev.alrarex.wormholes.network.RoarRequestPayload;
import host.Game;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

class RoarClientTest {
    private static void press(String name) {
        KeyMapping key = Stream.of(MC.options.keyMappings).filter(k -> k.getName().equals(name)).findFirst().orElseThrow();
        key.setDown(true);
        key.setDown(false);
    }

    @Test
    void theRoarKeysAskTheServerOnlyWhileMounted() {
        Entity mount = WormholesClientTest.clientPokemon("solgaleo", 900, 120, 900);
        try {
            List<CustomPacketPayload> sent = WormholesClientTest.sentToServer(RoarRequestPayload.TYPE.id(), () -> {
                // On foot the press is used up and nothing is sent, not even later.
                press("key.hyperspace_wormholes.roar");
                Game.GAME.tick(1);
                MC.player.startRiding(mount);
                Game.GAME.tick(1);
                press("key.hyperspace_wormholes.roar");
                press("key.hyperspace_wormholes.waystone_roar");
                Game.GAME.tick(1);
            });
            assertEquals(List.of(new RoarRequestPayload(false), new RoarRequestPayload(true)), sent);
        } finally {
            MC.player.stopRiding();
            mount.discard();
        }
    }

    @Test
    void aRoarRisesFallsAndIsDroppedWhenStale() {
        Entity legend = WormholesClientTest.clientPokemon("lunala", 900, 120, 920);
        try {
            WormholesClientTest.toClient(new RoarPayload(legend.getId()));
            assertTrue(RoarClient.anyRoaring());
            Game.GAME.tick(3);
            // Half way up the 6-tick rise, smoothstepped.
            assertEquals(0.5f, RoarClient.roarAmount(legend, 0f), 1e-6);
            Game.GAME.tick(3);
            assertEquals(1f, RoarClient.roarAmount(legend, 0f), 1e-6);
            Game.GAME.tick(24);
            assertEquals(0f, RoarClient.roarAmount(legend, 0f), 1e-6);
            Game.GAME.tick(1);
            assertFalse(RoarClient.anyRoaring());
        } finally {
            legend.discard();
        }
    }
}
