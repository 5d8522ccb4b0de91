/*
 * Checks that a shown boss bar hides the opponent tiles only during a client battle, and that a
 * hidden bar gives them back.
 */
package dev.alrarex.wormholes.client;

import static dev.alrarex.wormholes.client.WormholesClientTest.toClient;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import dev.alrarex.wormholes.network.BossHudPayload;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class BossHudTest {
    @Test
    void aShownBarHidesTheOpponentTilesDuringABattle() {
        // A payload with a shown flag of true; the later payload with false hides the same bar.
        BossHudPayload bar = new BossHudPayload(424242, "Necrozma", 70, 0.6f, Map.of("atk", 2), true, "brn");
        try {
            toClient(bar);
            // No client battle is set yet, so the tiles stay.
            assertFalse(BossHud.hidesOpponentTiles());
            CobblemonClient.INSTANCE.setBattle(new ClientBattle(UUID.randomUUID(), BattleFormat.Companion.getGEN_9_SINGLES()));
            assertTrue(BossHud.hidesOpponentTiles());
            toClient(new BossHudPayload(424242, "Necrozma", 70, 0.6f, Map.of(), false, ""));
            assertFalse(BossHud.hidesOpponentTiles());
        } finally {
            CobblemonClient.INSTANCE.setBattle(null);
        }
    }
}
