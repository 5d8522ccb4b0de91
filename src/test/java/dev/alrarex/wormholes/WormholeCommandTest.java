/*
 * Tests the /wormhole and /wormholetest commands by typing them as the test player and reading the
 * chat they produce, along with the gates left nearby and the player's saved data. Game.type
 * returns each line tagged with a bracketed channel such as [chat]; chat strips the [screen]
 * lines. The permission test lowers the player to level 0 and puts them back to 4 in finally, so
 * later tests can still use operator commands.
 */
package dev.alrarex.wormholes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alrarex.wormholes.entity.WormholeEntity;
import dev.alrarex.wormholes.ride.WormholeType;
import host.Game;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class WormholeCommandTest {
    private static final ServerPlayer PLAYER = Game.GAME.player;

    /** What the typed command put in chat (a mode screen reopening from an earlier prompt is left out). */
    private static String chat(String command) {
        // Multiline mode lets ^ match at each line start, so every [screen] line and its newline
        // is removed and the rest kept.
        return Game.type(command).replaceAll("(?m)^\\[screen].*\n", "");
    }

    private static List<WormholeEntity> gates(ServerLevel level) {
        // Gates are searched for within 40 blocks of the player in every direction.
        return level.getEntitiesOfClass(WormholeEntity.class, new AABB(PLAYER.position(), PLAYER.position()).inflate(40));
    }

    @Test
    void createOpensAGateTwelveBlocksAheadAndClearsTheCooldown() {
        ServerLevel level = Game.GAME.server.overworld();
        PLAYER.teleportTo(level, 3000.5, 100, 3000.5, 0, 0);
        // A cooldown far in the future shows that create clears it.
        PLAYER.setData(Wormholes.NEXT_RUN, level.getGameTime() + 10_000);
        assertEquals("[chat] Created a wormhole to Ultra Jungle.\n", chat("/wormhole create ultra_jungle[rings=2]"));
        List<WormholeEntity> made = gates(level);
        assertEquals(1, made.size());
        WormholeEntity gate = made.getFirst();
        // The player at z 3000.5 facing yaw 0 gets the gate at z 3012.5, twelve blocks along +z,
        // one block up at y 101.
        assertEquals(new Vec3(3000.5, 101, 3012.5), gate.position());
        assertEquals(2, gate.getRings());
        assertEquals(WormholeType.WHITE, gate.getWormholeType());
        assertTrue(PLAYER.getExistingData(Wormholes.NEXT_RUN).isEmpty());
        gate.discard();

        // No order: a blue ring without rings, and nothing said.
        assertEquals("", chat("/wormhole create"));
        gate = gates(level).getFirst();
        assertEquals(WormholeType.BLUE, gate.getWormholeType());
        assertEquals(0, gate.getRings());
        gate.discard();

        // Refused orders spawn nothing.
        assertTrue(chat("/wormhole create nowhere").contains("Unknown destination: nowhere"));
        assertTrue(chat("/wormhole create ultra_jungle[pokemon=notamon]").contains("notamon"));
        Game.GAME.tick(1);
        assertTrue(gates(level).isEmpty());
    }

    @Test
    void clearCooldownForgetsTheNextRun() {
        PLAYER.setData(Wormholes.NEXT_RUN, PLAYER.serverLevel().getGameTime() + 10_000);
        // Clearing removes the NEXT_RUN data outright rather than moving it to the current time.
        assertEquals("[chat] Wormhole cooldowns cleared.\n", chat("/wormhole clearCooldown"));
        assertTrue(PLAYER.getExistingData(Wormholes.NEXT_RUN).isEmpty());
    }

    @Test
    void bossClearedSetsTheNecrozmaFlagOnTheCallerOrTheTargets() {
        // With no target the command acts on the caller, named Player in the reply.
        assertEquals("[chat] Boss cleared set to true for Player.\n", chat("/wormhole bossCleared true"));
        assertTrue(PLAYER.getData(Wormholes.NECROZMA_BEATEN));
        // @a picks every player, here just the one test player.
        assertEquals("[chat] Boss cleared set to false for Player.\n", chat("/wormhole bossCleared false @a"));
        assertFalse(PLAYER.getData(Wormholes.NECROZMA_BEATEN));
    }

    @Test
    void onlyUnstuckIsOpenToEveryPlayer() {
        // At level 0 unstuck still answers, while clearCooldown and /progression give none of
        // their usual output.
        PLAYER.setPermissionLevel(0);
        try {
            assertTrue(chat("/wormhole unstuck").endsWith("[chat] You are not riding through a wormhole.\n"));
            assertFalse(chat("/wormhole clearCooldown").contains("cleared"));
            assertFalse(chat("/progression").contains("Ultra Beasts beaten"));
        } finally {
            PLAYER.setPermissionLevel(4);
        }
    }

    @Test
    void testRollsTallyEveryRoll() {
        // The summed species counts must equal n, so every roll lands on some species.
        assertEquals(50, tallied(chat("/wormholetest poolroll cliff 2 50"), "[chat] [poolroll] cliff rings=2 n=50 shiny="));
        assertEquals(20, tallied(chat("/wormholetest machineroll fire 20"), "[chat] [machineroll] fire n=20 levels="));
        // poolroll accepts only Wilds worlds and names the refused world.
        assertEquals("[chat] Not a Wilds world: ultra_jungle\n", chat("/wormholetest poolroll ultra_jungle 2 5"));
    }

    /** The sum of the species counts in a roll report that starts as given. */
    private static int tallied(String report, String start) {
        assertTrue(report.startsWith(start), report);
        int sum = 0;
        // Counts are read from the first { onwards, as digits after = and before a comma or }; the
        // header's rings=, n= and shiny= come before it and are skipped.
        for (Matcher m = Pattern.compile("=(\\d+)[,}]").matcher(report.substring(report.indexOf('{'))); m.find(); ) {
            sum += Integer.parseInt(m.group(1));
        }
        return sum;
    }
}
