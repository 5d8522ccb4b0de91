/*
 * Runs the Hoopa Unbound distortion from start to finish through commands. It gives the player a
 * Pokémon, opens the splicer into Hyperspace, and waits out Hoopa's arrival. Marking the player
 * ready must then start a battle.
 */
package dev.alrarex.hyperspace;

import static dev.alrarex.hyperspace.TripsTest.PLAYER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cobblemon.mod.common.battles.BattleRegistry;
import host.Game;
import org.junit.jupiter.api.Test;

class HoopaEventTest {
    @Test
    void theHoopaUnboundEventReachesItsBattleOnceThePlayerIsReady() {
        try {
            Game.type("/givepokemon pikachu level=50");
            HyperspaceCommandTest.wall(-62000, 80, -62000);
            HyperspaceCommandTest.stand(-62000, 80, -62000);
            Game.type("/hyperspace createDistortion boss=hoopa_unbound");
            Game.type("/hyperspace splicer open");
            // Hoopa arrives through its ring and lands, then waits for the trainers.
            Game.GAME.tick(500);
            assertEquals(Hyperspace.HYPERSPACE, PLAYER.level().dimension());
            Game.type("/hyperspace splicer ready");
            Game.GAME.tick(200);
            assertNotNull(BattleRegistry.getBattleByParticipatingPlayer(PLAYER));
        } finally {
            // The finally block stops any battle and sends the player home so later tests start
            // clean.
            var battle = BattleRegistry.getBattleByParticipatingPlayer(PLAYER);
            if (battle != null) battle.stop();
            TripsTest.home();
        }
    }
}
