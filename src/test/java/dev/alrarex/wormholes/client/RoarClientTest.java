/*
 * Tests the roar key and the roar animation on the client. `press` finds a key mapping by its name
 * and sets it down and then up. The first test gives the player a Solgaleo and records roar
 * requests with `sentToServer`, showing that nothing is sent on foot. It then seats the player on
 * the sent-out Solgaleo and checks that a blue gate opens near the mount. The second test sends a
 * `RoarPayload` for a Lunala that exists only on the client. It samples `roarAmount` through the
 * rise, hold and fall until `anyRoaring` turns false. Both `finally` blocks remove everything the
 * test added.
 */
package dev.alrarex.wormholes.client;

import static dev.alrarex.wormholes.client.WormholesClientTest.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import dev.alrarex.wormholes.entity.WormholeEntity;
import dev.alrarex.wormholes.ride.WormholeType;

import dev.alrarex.wormholes.network.RoarPayload;
import dev.alrarex.wormholes.network.RoarRequestPayload;
import host.Game;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import kotlin.Unit;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

class RoarClientTest {
    private static void press(String name) {
        // Mappings are matched by their translation-key name; `orElseThrow` fails the test if the
        // mod's key is not registered.
        KeyMapping key = Stream.of(MC.options.keyMappings).filter(k -> k.getName().equals(name)).findFirst().orElseThrow();
        key.setDown(true);
        // The key is released straight away, so it is not left held into later ticks.
        key.setDown(false);
    }

    @Test
    void theRoarKeyRidingAnOwnSolgaleoOpensAGateAhead() {
        ServerPlayer player = Game.GAME.player;
        ServerLevel level = Game.GAME.server.overworld();
        Pokemon solgaleo = PokemonProperties.Companion.parse("solgaleo level=70").create();
        Cobblemon.INSTANCE.getStorage().getParty(player).add(solgaleo);
        try {
            player.teleportTo(level, 81000.5, 120, 0.5, 0, 0);
            // The request channel is wrapped only while the press and one tick run, so the empty
            // list shows that the on-foot press sent nothing.
            List<CustomPacketPayload> sent = WormholesClientTest.sentToServer(RoarRequestPayload.TYPE.id(), () -> {
                // On foot the press is used up and nothing is sent.
                press("key.hyperspace_wormholes.roar");
                Game.GAME.tick(1);
            });
            assertEquals(List.of(), sent);

            // The server seats the player; the client sees the mount and rides its own copy of it.
            PokemonEntity mount = solgaleo.sendOut(level, player.position(), null, e -> Unit.INSTANCE);
            player.startRiding(mount, true);
            // One tick lets the riding change reach the client before its vehicle is inspected.
            Game.GAME.tick(1);
            assertEquals(mount.getId(), MC.player.getVehicle().getId());
            // Matching ids but different objects show that the client rides its own entity, and
            // the next check shows that this entity lives in the client level.
            assertNotSame(mount, MC.player.getVehicle());
            assertSame(MC.level, MC.player.getVehicle().level());

            press("key.hyperspace_wormholes.roar");
            // Twenty ticks leave room for the request to reach the server and for the gate to
            // appear.
            Game.GAME.tick(20);
            // The search box is the mount's bounding box grown by 40 blocks each way; `getFirst`
            // throws if no gate is found, which fails the test.
            List<WormholeEntity> gates = level.getEntitiesOfClass(WormholeEntity.class, mount.getBoundingBox().inflate(40));
            assertEquals(WormholeType.BLUE, gates.getFirst().getWormholeType(), "a gate opens ahead");
            // The gate is discarded so it does not linger into other tests.
            gates.getFirst().discard();
        } finally {
            player.stopRiding();
            // `getEntity` is null if the test failed before the Solgaleo was sent out, so the
            // check avoids a second error.
            if (solgaleo.getEntity() != null) solgaleo.getEntity().discard();
            Cobblemon.INSTANCE.getStorage().getParty(player).remove(solgaleo);
            Game.GAME.tick(1);
        }
    }

    @Test
    void aRoarRisesFallsAndIsDroppedWhenStale() {
        // `clientPokemon` adds the Lunala only to the client level, so no server update touches
        // the roar state.
        Entity legend = WormholesClientTest.clientPokemon("lunala", 900, 120, 920);
        try {
            WormholesClientTest.toClient(new RoarPayload(legend.getId()));
            assertTrue(RoarClient.anyRoaring());
            Game.GAME.tick(3);
            // Half way up the 6-tick rise, smoothstepped.
            assertEquals(0.5f, RoarClient.roarAmount(legend, 0f), 1e-6);
            Game.GAME.tick(3);
            assertEquals(1f, RoarClient.roarAmount(legend, 0f), 1e-6);
            // After 3 + 3 rising ticks, 24 more bring the total to tick 30, where the amount has
            // fallen back to zero.
            Game.GAME.tick(24);
            assertEquals(0f, RoarClient.roarAmount(legend, 0f), 1e-6);
            // One tick later the finished roar is dropped, so `anyRoaring` turns false.
            Game.GAME.tick(1);
            assertFalse(RoarClient.anyRoaring());
        } finally {
            legend.discard();
        }
    }
}
