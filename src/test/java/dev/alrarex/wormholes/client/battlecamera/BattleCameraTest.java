/*
 * Tests the client battle camera: a MinibossCameraPayload sent before a battle lets
 * BattleCamera.frame return a fixed shot for that battle. The tests check the shot's aim, how its
 * field of view is clamped, that it is dropped while the battle is minimised, that it is not
 * reused by a later battle, and that it lapses after 200 ticks. A boss link from BossLinkPayload
 * gives a wider shot that lasts only while the linked figure is active. battle() installs a
 * ClientBattle and ticks once, and endBattle clears it after every test.
 */
package dev.alrarex.wormholes.client.battlecamera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import dev.alrarex.wormholes.boss.BossLinkPayload;
import dev.alrarex.wormholes.network.MinibossCameraPayload;
import host.Game;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BattleCameraTest {
    private static ClientBattle battle() {
        ClientBattle battle = new ClientBattle(UUID.randomUUID(), BattleFormat.Companion.getGEN_9_SINGLES());
        CobblemonClient.INSTANCE.setBattle(battle);
        // One tick lets the camera notice the new battle before frame is called.
        Game.GAME.tick(1);
        return battle;
    }

    /**
     * The field of view is sent as given; the tests show 200 clamped to 110 and 1 raised to 5.
     */
    private static void camera(float fov) {
        // Looking from (0, 64, 0) up at (-1, 65, 1).
        PacketDistributor.sendToPlayer(Game.GAME.player, new MinibossCameraPayload(0, 64, 0, -1, 65, 1, fov));
    }

    @AfterEach
    void endBattle() {
        CobblemonClient.INSTANCE.setBattle(null);
        Game.GAME.tick(1);
    }

    @Test
    void aMinibossCameraFramesTheNextBattleOnly() {
        camera(200f);
        ClientBattle battle = battle();
        BattleCamera.Shot shot = BattleCamera.frame(0f);
        assertNotNull(shot);
        assertEquals(0, shot.position().distanceTo(new net.minecraft.world.phys.Vec3(0, 64, 0)), 1e-9);
        // The target lies at dx = -1, dz = 1, so the yaw is atan2(1, 1) = 45°; with 1 block up
        // over a horizontal 1.414, the pitch is -atan(1 / 1.414) ≈ -35.264°.
        assertEquals(45f, shot.yaw(), 1e-3);
        assertEquals(-35.264f, shot.pitch(), 1e-3);
        assertEquals(110f, shot.fov());
        // Not while the battle is minimised.
        battle.setMinimised(true);
        Game.GAME.tick(1);
        assertNull(BattleCamera.frame(0f));

        // The first battle used up the camera, so a second battle gets no shot.
        endBattle();
        battle();
        assertNull(BattleCamera.frame(0f));
    }

    @Test
    void anUnusedCameraLapsesAfterTenSeconds() {
        camera(1f);
        // 199 ticks is still within the camera's life; 200 ticks, or ten seconds at 20 ticks per
        // second, is not.
        Game.GAME.tick(199);
        battle();
        assertEquals(5f, BattleCamera.frame(0f).fov());
        endBattle();

        camera(60f);
        Game.GAME.tick(200);
        battle();
        assertNull(BattleCamera.frame(0f));
    }

    @Test
    void aWideArenaShotIsDroppedOnceItsFiguresLeave() {
        Minecraft mc = Minecraft.getInstance();
        // An Eevee six blocks east of the player serves as the boss's body in the world.
        Entity body = PokemonProperties.Companion.parse("eevee").createEntity(mc.level);
        body.setPos(mc.player.getX() + 6, mc.player.getY(), mc.player.getZ());
        mc.level.addFreshEntity(body);
        UUID battler = UUID.randomUUID();
        try {
            // Links the battler UUID to the body's entity id; -1 in the finally block removes the
            // link.
            PacketDistributor.sendToPlayer(Game.GAME.player, new BossLinkPayload(battler, body.getId()));
            ClientBattleActor boss = new ClientBattleActor("p2", Component.literal("Boss"), UUID.randomUUID(), ActorType.WILD);
            // The active battler carries the linked UUID, which ties this battle's boss to the
            // body.
            boss.getActivePokemon().add(new ActiveClientBattlePokemon(boss, new ClientBattlePokemon(battler, Component.literal("Eevee"), 1f, 1f, false)));
            battle().getSide2().addActor(boss);
            Game.GAME.tick(1);
            assertNotNull(BattleCamera.frame(0f));
            // Without Necrozma the shot is the wide one, and it goes once no far figure is left.
            boss.getActivePokemon().clear();
            Game.GAME.tick(1);
            assertNull(BattleCamera.frame(0f));
        } finally {
            PacketDistributor.sendToPlayer(Game.GAME.player, new BossLinkPayload(battler, -1));
            body.discard();
        }
    }
}
