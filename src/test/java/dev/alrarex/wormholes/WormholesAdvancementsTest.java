/*
 * Tests that WormholesAdvancements records each ultra world a player enters, once and in order of
 * first entry. The player's VISITED data is removed first, the player teleports through ultra
 * worlds and home, and finally ends back in the overworld.
 */
package dev.alrarex.wormholes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Game;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class WormholesAdvancementsTest {
    @Test
    void everyUltraWorldEnteredIsRecordedOnce() {
        ServerPlayer player = Game.GAME.player;
        MinecraftServer server = Game.GAME.server;
        player.removeData(WormholesAdvancements.VISITED);
        try {
            player.teleportTo(server.getLevel(Wormholes.ULTRA_DESERT), 0.5, 100, 0.5, 0, 0);
            // The overworld is not recorded, and the second trip to the desert adds nothing.
            player.teleportTo(server.overworld(), 0.5, 100, 0.5, 0, 0);
            player.teleportTo(server.getLevel(Wormholes.ULTRA_DESERT), 0.5, 100, 0.5, 0, 0);
            player.teleportTo(server.getLevel(Wormholes.WILDS_CAVE), 0.5, 100, 0.5, 0, 0);
            // The list keeps first-entry order: the desert before the cave.
            assertEquals(List.of(Wormholes.ULTRA_DESERT.location(), Wormholes.WILDS_CAVE.location()),
                    player.getData(WormholesAdvancements.VISITED));
            for (var world : WormholesAdvancements.ULTRA_WORLDS) player.teleportTo(server.getLevel(world), 0.5, 100, 0.5, 0, 0);
            List<ResourceLocation> visited = player.getData(WormholesAdvancements.VISITED);
            // After every world in ULTRA_WORLDS the list has 13 entries, all distinct, so the two
            // worlds visited earlier are not duplicated.
            assertEquals(13, visited.size());
            assertEquals(13, visited.stream().distinct().count());
        } finally {
            player.teleportTo(server.overworld(), 0.5, 64, 0.5, 0, 0);
        }
    }
}
