/*
 * Sends server payloads to the client side and checks the state BossClient keeps from them. Link
 * payloads map a battler's UUID to the entity id that draws it. Wait payloads raise a hint that
 * only shows while this client has a battle and has already chosen. Slot payloads resize only the
 * wild actors' active slots in the current battle. Each test clears what it set, so the client is
 * left without a battle or hint.
 */
package dev.alrarex.wormholes.client;

import static dev.alrarex.wormholes.client.WormholesClientTest.toClient;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import dev.alrarex.wormholes.boss.BossLinkPayload;
import dev.alrarex.wormholes.boss.BossSlotsPayload;
import dev.alrarex.wormholes.boss.BossWaitPayload;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

class BossClientTest {
    @Test
    void linksMapBattlersToTheBodiesThatDrawThem() {
        // A client-side Necrozma used as the entity a battler is drawn by.
        Entity body = WormholesClientTest.clientPokemon("necrozma", 700, 100, 700);
        UUID battler = UUID.randomUUID();
        try {
            // toClient delivers the payload as if it came from the server.
            toClient(new BossLinkPayload(battler, body.getId()));
            assertSame(body, BossClient.entity(battler));
            // An unknown battler has no entity.
            assertNull(BossClient.entity(UUID.randomUUID()));
            // A negative id drops the link.
            toClient(new BossLinkPayload(battler, -1));
            assertNull(BossClient.entity(battler));
        } finally {
            body.discard();
        }
    }

    @Test
    void theWaitHintShowsOnlyOnceThisClientHasChosen() {
        ClientBattle battle = new ClientBattle(UUID.randomUUID(), BattleFormat.Companion.getGEN_9_DOUBLES());
        try {
            // The wait flag alone shows nothing while there is no client battle.
            toClient(new BossWaitPayload(1));
            assertNull(BossClient.waitHint());
            CobblemonClient.INSTANCE.setBattle(battle);
            assertEquals("Waiting for all moves to be selected…", BossClient.waitHint().getString());
            // While this client still has to choose, the hint stays hidden.
            battle.setMustChoose(true);
            assertNull(BossClient.waitHint());
            battle.setMustChoose(false);
            // A zero clears the flag, hiding the hint even after choosing.
            toClient(new BossWaitPayload(0));
            assertNull(BossClient.waitHint());
        } finally {
            // Clears the flag again in case an assertion failed midway.
            toClient(new BossWaitPayload(0));
            CobblemonClient.INSTANCE.setBattle(null);
        }
    }

    @Test
    void slotsResizeOnlyTheWildActors() {
        ClientBattle battle = new ClientBattle(UUID.randomUUID(), BattleFormat.Companion.getGEN_9_DOUBLES());
        // One wild and one player actor, each starting with one active slot.
        ClientBattleActor wild = new ClientBattleActor("p2", Component.literal("Boss"), UUID.randomUUID(), ActorType.WILD);
        ClientBattleActor player = new ClientBattleActor("p1", Component.literal("Player"), UUID.randomUUID(), ActorType.PLAYER);
        battle.getSide2().addActor(wild);
        battle.getSide1().addActor(player);
        wild.getActivePokemon().add(new ActiveClientBattlePokemon(wild, null));
        player.getActivePokemon().add(new ActiveClientBattlePokemon(player, null));
        try {
            CobblemonClient.INSTANCE.setBattle(battle);
            // Only the wild actor grows to three slots; the player actor stays at one.
            toClient(new BossSlotsPayload(3));
            assertEquals(3, wild.getActivePokemon().size());
            assertEquals(1, player.getActivePokemon().size());
            // Shrinks back as well: the slot count is set, not added.
            toClient(new BossSlotsPayload(2));
            assertEquals(2, wild.getActivePokemon().size());
        } finally {
            CobblemonClient.INSTANCE.setBattle(null);
        }
    }
}
