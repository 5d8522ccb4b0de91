/*
 * Checks how the player's H&W mode is chosen and how it shapes a wormhole ride. The first test
 * sends mode-choice packets from the client. It shows that only a known mode name is taken, and
 * only while no mode is set yet. The second test pairs the player with a second player as rider,
 * who is never set up. The wormhole colour, whether a trip counts and whether a legend copy is
 * given all depend on the rider's mode. Both tests end by setting the player back to standard with
 * the typed command.
 */
package dev.alrarex.wormholes.modes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.alrarex.wormholes.network.ModeChoicePayload;
import dev.alrarex.wormholes.ride.WormholeType;
import host.Game;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class HwModesTest {
    private static final ServerPlayer PLAYER = Game.GAME.player;

    @Test
    void theClientsChoiceCountsOnlyOnceAndOnlyForAKnownMode() {
        try {
            // Closes any mode screen left open, so the test starts from plain chat.
            Game.GAME.client.setScreen(null);
            Game.type("/progression mode Player reset");
            // An unknown name is ignored and leaves the mode unset.
            PacketDistributor.sendToServer(new ModeChoicePayload("sideways"));
            assertNull(HwModes.chosen(PLAYER));
            // Spaces and capitals are accepted: " Progression " is taken as the progression mode.
            PacketDistributor.sendToServer(new ModeChoicePayload(" Progression "));
            assertEquals(HwMode.PROGRESSION, HwModes.chosen(PLAYER));
            assertEquals("Mode chosen: Progression", PLAYER.messages.getLast().text().getString());
            // A second packet can't switch a mode already chosen.
            PacketDistributor.sendToServer(new ModeChoicePayload("standard"));
            assertEquals(HwMode.PROGRESSION, HwModes.chosen(PLAYER));
        } finally {
            Game.GAME.client.setScreen(null);
            Game.type("/progression mode Player standard");
        }
    }

    @Test
    void aRideFollowsItsRidersMode() {
        // A rider made directly from a fresh profile; no mode is ever set for her, and she acts as
        // standard below.
        ServerPlayer rider = new ServerPlayer(Game.GAME.server, Game.GAME.server.overworld(), new GameProfile(UUID.randomUUID(), "Rider"));
        try {
            Game.type("/progression Player reset");
            Game.type("/progression mode Player progression");
            // Gold wormholes turn red for a progression player until Necrozma is beaten.
            assertEquals(WormholeType.RED, HwModes.wormholeType(PLAYER, WormholeType.GOLD));
            assertEquals(WormholeType.GOLD, HwModes.wormholeType(rider, WormholeType.GOLD));
            // On a standard rider's ride her trip doesn't count and no legend is copied for her.
            assertFalse(HwModes.countsTowardsProgression(PLAYER, rider));
            assertFalse(HwModes.getsOwnCopy(rider, PLAYER, "species=cobblemon:mewtwo level=70"));
            HwModes.set(rider, HwMode.PROGRESSION);
            assertTrue(HwModes.countsTowardsProgression(PLAYER, rider));
            // On a progression ride before Necrozma only story Ultra Beasts are copied.
            assertTrue(HwModes.getsOwnCopy(rider, PLAYER, "species=cobblemon:buzzwole level=70"));
            assertFalse(HwModes.getsOwnCopy(rider, PLAYER, "species=cobblemon:mewtwo level=70"));
        } finally {
            Game.type("/progression mode Player standard");
        }
    }
}
