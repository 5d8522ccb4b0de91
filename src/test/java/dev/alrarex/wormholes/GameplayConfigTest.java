/*
 * Tests GameplayConfig: the local config against the server's copy, and the move of old config
 * fields into game rules. The first test clears any server copy, then posts a login event so the
 * listener sends the settings, after which get returns a new object with the same values. The
 * second writes values into the local config's private fields by reflection, as an old file would,
 * and runs the private moveToGameRules. It resets the four game rules in finally.
 */
package dev.alrarex.wormholes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Game;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

class GameplayConfigTest {
    /**
     * The local config object, whose fields the tests read and write directly.
     */
    private static final GameplayConfig OWN = GameplayConfig.local();

    @Test
    void aJoiningPlayerIsSentTheServersSettings() {
        // forgetServer drops any server copy, so get falls back to the local config.
        GameplayConfig.forgetServer();
        assertSame(OWN, GameplayConfig.get());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(Game.GAME.player));
        // After the login event, get returns another object, holding the settings as the server
        // sent them.
        assertNotSame(OWN, GameplayConfig.get());
        assertEquals(OWN.necrozmaPity, GameplayConfig.get().necrozmaPity);
        assertArrayEquals(OWN.distortionStarWeights, GameplayConfig.get().distortionStarWeights);
    }

    @Test
    void oldWorldSettingsMoveIntoUnchangedGameRulesOnce() throws Exception {
        MinecraftServer server = Game.GAME.server;
        GameRules rules = server.getGameRules();
        // DISTORTION_LIFE_TIME is changed to 30 before the move, so the old distortionMinutes
        // value must not overwrite it.
        rules.getRule(Wormholes.DISTORTION_LIFE_TIME).set(30, server);
        old("maxDistortionsPerPlayer", 40);
        old("distortionMinutes", 90);
        old("bossHardModeAlwaysOn", true);
        old("monitorBreaksFromElectricMoves", false);
        old("monitorBreaksFromOtherMoves", false);
        try {
            // What the server's start does.
            Method move = GameplayConfig.class.getDeclaredMethod("moveToGameRules", MinecraftServer.class);
            move.setAccessible(true);
            move.invoke(null, server);
            // The rule reads 16 rather than the old 40, and the life time stays at the 30 it was
            // changed to.
            assertEquals(16, rules.getInt(Wormholes.MAX_DISTORTIONS_PER_PLAYER));
            assertEquals(30, rules.getInt(Wormholes.DISTORTION_LIFE_TIME));
            assertTrue(rules.getBoolean(Wormholes.ENABLE_HARD_BOSS_MODE));
            // With both old move settings false, the single MOVE_BREAKS_MONITOR rule becomes
            // false.
            assertFalse(rules.getBoolean(Wormholes.MOVE_BREAKS_MONITOR));
            // After the move the old field is null, so a later start has nothing left to move.
            Field field = GameplayConfig.class.getDeclaredField("maxDistortionsPerPlayer");
            field.setAccessible(true);
            assertNull(field.get(OWN));
        } finally {
            // The rules are put back to fixed values, not to whatever they held before the test.
            rules.getRule(Wormholes.MAX_DISTORTIONS_PER_PLAYER).set(2, server);
            rules.getRule(Wormholes.DISTORTION_LIFE_TIME).set(60, server);
            rules.getRule(Wormholes.ENABLE_HARD_BOSS_MODE).set(false, server);
            rules.getRule(Wormholes.MOVE_BREAKS_MONITOR).set(true, server);
        }
    }

    /** A setting as an old config file held it. */
    private static void old(String name, Object value) throws ReflectiveOperationException {
        Field field = GameplayConfig.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(OWN, value);
    }
}
