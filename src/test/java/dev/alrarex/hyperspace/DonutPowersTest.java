/*
 * Checks that catching power turns a failed capture into a success only when every condition
 * holds. The player must be in Hyperspace, on a trip recorded in the world data, and hold donut
 * powers that include dry power. rescued() builds a capture-calculated event for a fresh Eevee
 * with a failed capture result, posts it, and reports whether a listener turned it into a success.
 * The config multiplier and the trip entry are shared server state, so both are put back in the
 * finally block.
 */
package dev.alrarex.hyperspace;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokeball.PokeBallCaptureCalculatedEvent;
import com.cobblemon.mod.common.api.pokeball.catching.CaptureContext;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokeball.EmptyPokeBallEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import dev.alrarex.wormholes.GameplayConfig;
import host.Game;
import java.util.Set;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class DonutPowersTest {
    private static final ServerPlayer PLAYER = Game.GAME.player;

    /** Whether a failed capture roll by the player comes out a success. */
    private static boolean rescued() {
        // A new Eevee and ball are built for each call, so earlier results don't carry over.
        ServerLevel level = PLAYER.serverLevel();
        PokemonEntity target = PokemonProperties.Companion.parse("eevee").createEntity(level);
        PokeBallCaptureCalculatedEvent event = new PokeBallCaptureCalculatedEvent(PLAYER, target,
                new EmptyPokeBallEntity(level, PLAYER), new CaptureContext(2, false, false));
        CobblemonEvents.POKE_BALL_CAPTURE_CALCULATED.post(event);
        return event.getCaptureResult().isSuccessfulCapture();
    }

    @Test
    void catchingPowerTurnsFailedCapturesInHyperspaceOnAnActiveTrip() {
        GameplayConfig config = GameplayConfig.get();
        double multiplier = config.catchingPowerMultiplier;
        WorldData.Trip trip = new WorldData.Trip();
        trip.powers = new DonutPowers(0, 0, 0, 3);
        // A multiplier of 10 makes the boosted chance high enough that the single roll is expected
        // to succeed.
        config.catchingPowerMultiplier = 10;
        try {
            // The first two checks fail on purpose: outside Hyperspace, and then inside Hyperspace
            // without a trip entry.
            assertFalse(rescued());
            PLAYER.teleportTo(Game.GAME.server.getLevel(Hyperspace.HYPERSPACE), 0.5, 100, 0.5, Set.of(), 0, 0);
            assertFalse(rescued());
            // Registering the trip is the last missing condition, so the rescue now succeeds.
            WorldData.get(Game.GAME.server).trips.put(PLAYER.getUUID(), trip);
            assertTrue(rescued());
            // Without dry power, catching power is nil.
            trip.powers = new DonutPowers(3, 0, 3, 0);
            assertFalse(rescued());
        } finally {
            WorldData.get(Game.GAME.server).trips.remove(PLAYER.getUUID());
            config.catchingPowerMultiplier = multiplier;
            HyperspaceCommandTest.stand(0, 64, 0);
        }
    }
}
