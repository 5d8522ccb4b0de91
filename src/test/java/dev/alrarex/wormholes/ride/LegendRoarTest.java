/*
 * Drives the roar a rider's client asks for. The server opens a blue gate ahead of a flying mount,
 * refuses a roar on foot, holds a cooldown between roars, honours the NEXT_RUN time, and reports
 * when a waystone roar finds nothing. The two static helpers seat the player on their own Solgaleo
 * and undo it, and WaystoneWormholesTest reuses them. The teardown after each test must therefore
 * run before anything mounts again.
 */
package dev.alrarex.wormholes.ride;

import static dev.alrarex.wormholes.ride.UltraWarpRideTest.PLAYER;
import static dev.alrarex.wormholes.ride.UltraWarpRideTest.SERVER;
import static dev.alrarex.wormholes.ride.UltraWarpRideTest.near;
import static dev.alrarex.wormholes.ride.UltraWarpRideTest.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.entity.WormholeEntity;
import dev.alrarex.wormholes.network.RoarRequestPayload;
import java.util.List;
import kotlin.Unit;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LegendRoarTest {
    /** The player's own Solgaleo, sent out high over (x, 0) facing +Z with the player on it. */
    static PokemonEntity rideOwnSolgaleo(double x) {
        Pokemon solgaleo = PokemonProperties.Companion.parse("solgaleo level=70").create();
        Cobblemon.INSTANCE.getStorage().getParty(PLAYER).add(solgaleo);
        PLAYER.teleportTo(SERVER.overworld(), x, 120, 0.5, 0, 0);
        // sendOut places the entity at the player's position. The Kotlin callback only returns
        // Unit, so nothing more is done with the entity.
        PokemonEntity mount = solgaleo.sendOut(SERVER.overworld(), PLAYER.position(), null, e -> Unit.INSTANCE);
        PLAYER.startRiding(mount, true);
        return mount;
    }

    /** Off the mount, and every Pokémon out of the party again. */
    static void putAwayMounts() {
        PLAYER.stopRiding();
        // Empty party slots come back as null and are skipped. Any sent-out entity is discarded
        // before its Pokémon leaves the party, so no mount stays in the world.
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(PLAYER)) {
            if (pokemon == null) continue;
            if (pokemon.getEntity() != null) pokemon.getEntity().discard();
            Cobblemon.INSTANCE.getStorage().getParty(PLAYER).remove(pokemon);
        }
    }

    @AfterEach
    void getOff() {
        putAwayMounts();
        // Clears the run time some tests set, so the next test's gates are not refused.
        PLAYER.removeData(Wormholes.NEXT_RUN);
        // The client heard the roar; the game must still tick cleanly with it.
        host.Game.GAME.tick(1);
    }

    private static List<WormholeEntity> gates(Vec3 at) {
        return near(WormholeEntity.class, SERVER.overworld(), at, 40);
    }

    @Test
    void aRoarInFlightOpensABlueGateAheadOnceInAWhile() {
        // On foot, far out along x, away from the other tests' gates.
        PLAYER.teleportTo(SERVER.overworld(), 80000.5, 120, 0.5, 0, 0);
        PacketDistributor.sendToServer(new RoarRequestPayload(false));
        tick(20);
        assertTrue(gates(PLAYER.position()).isEmpty(), "no roar on foot");

        PokemonEntity mount = rideOwnSolgaleo(80100.5);
        PacketDistributor.sendToServer(new RoarRequestPayload(false));
        tick(15);
        // Still nothing after 15 ticks; the gate comes on the sixteenth tick after the request.
        assertTrue(gates(mount.position()).isEmpty(), "the gate waits for the roar's pose");
        tick(1);
        WormholeEntity gate = gates(mount.position()).getFirst();
        // The gate sits 14 blocks ahead along +Z, and 3.5 below the mount's middle. For a mount of
        // height h at y Y, its y is Y + h/2 - 3.5.
        assertEquals(mount.position().add(0, mount.getBbHeight() / 2 - 3.5, 14).toString(), gate.position().toString());
        assertEquals(WormholeType.BLUE, gate.getWormholeType());
        // It lives 200 ticks. Its yaw of 180 turns it back toward the rider, who faces +Z at yaw
        // 0.
        assertEquals(200, gate.getLifetime());
        assertEquals(180f, gate.getYRot());

        gate.discard();
        // The first gate is discarded so that a second one would show up. None comes, because 150
        // ticks have not yet passed since the first roar.
        PacketDistributor.sendToServer(new RoarRequestPayload(false));
        tick(20);
        assertTrue(gates(mount.position()).isEmpty(), "one roar per 150 ticks");

        int from = PLAYER.messages.size();
        // NEXT_RUN is set 200 ticks ahead. After the 150-tick wait clears the roar cooldown, about
        // 49 ticks remain, which is shown rounded up as 3s.
        PLAYER.setData(Wormholes.NEXT_RUN, SERVER.overworld().getGameTime() + 200);
        tick(150);
        PacketDistributor.sendToServer(new RoarRequestPayload(false));
        tick(20);
        assertTrue(gates(mount.position()).isEmpty());
        assertEquals("The wormholes are quiet. Try again in 3s.", PLAYER.messages.get(from).text().getString());

        PLAYER.removeData(Wormholes.NEXT_RUN);
        // With the run time cleared, a waystone roar (true) is sent where no named lodestone has
        // been set up. It opens no gate and says so.
        PacketDistributor.sendToServer(new RoarRequestPayload(true));
        tick(20);
        assertTrue(gates(mount.position()).isEmpty());
        assertEquals("No waystones answer the roar.", PLAYER.messages.getLast().text().getString());
    }
}
