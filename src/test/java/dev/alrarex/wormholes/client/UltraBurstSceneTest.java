/*
 * Checks the white flash that an Ultra Burst draws when no cinematic plays, by sampling the HUD
 * fills at chosen ticks. `white` builds the single full-screen fill that `hud` should report, with
 * the alpha in the top byte over white.
 */
package dev.alrarex.wormholes.client;

import static dev.alrarex.wormholes.client.WormholesClientTest.MC;
import static dev.alrarex.wormholes.client.WormholesClientTest.hud;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.alrarex.wormholes.network.UltraBurstPayload;
import host.Game;
import java.util.List;
import org.junit.jupiter.api.Test;

class UltraBurstSceneTest {
    private static List<List<Integer>> white(int alpha) {
        // The rectangle is the 427 by 240 screen that the other HUD tests also expect; for
        // example, an alpha of 127 gives the colour 0x7FFFFFFF.
        return List.of(List.of(0, 0, 427, 240, alpha << 24 | 0xFFFFFF));
    }

    @Test
    void withoutTheCinematicTheBurstChargesThenFlashesWhite() {
        // Not a Pokémon the cinematic can play on, so the scene runs on its own: 40 ticks of charge.
        WormholesClientTest.toClient(new UltraBurstPayload(MC.player.getId(), 40));
        assertEquals(List.of(), hud(0f));
        // Thirty ticks into the 40-tick charge is 10 ticks into the 20-tick fade-in, so the alpha
        // is half: 127.
        Game.GAME.tick(30);
        // The flash fades in over the last 20 ticks of the charge,
        assertEquals(white(127), hud(0f));
        Game.GAME.tick(10);
        // holds for 4,
        assertEquals(white(255), hud(0f));
        // Tick 56 is the 40-tick charge, plus the 4-tick hold, plus 12 ticks of the 24-tick
        // fade-out, so the alpha is half again.
        Game.GAME.tick(16);
        // and fades out over 24.
        assertEquals(white(127), hud(0f));
        // At tick 69 the fade-out is over, so nothing is drawn.
        Game.GAME.tick(13);
        assertEquals(List.of(), hud(0f));
    }
}
