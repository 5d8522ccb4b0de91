/*
 * Tests that maybeCharge adds energy, by chance, to the first Cosmic Jar in the player's inventory
 * that is not full. A full jar in slot 0 is passed over for the empty one in slot 1. The loops
 * keep calling until chance comes up, and finally restores both slots.
 */
package dev.alrarex.wormholes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class CosmicJarTest {
    @Test
    void aRideSometimesChargesTheFirstJarThatIsNotFull() {
        ServerPlayer player = Game.GAME.player;
        ItemStack full = CosmicJar.full();
        ItemStack empty = new ItemStack(CosmicJar.ITEM.get());
        ItemStack first = player.getInventory().getItem(0), second = player.getInventory().getItem(1);
        player.getInventory().setItem(0, full);
        player.getInventory().setItem(1, empty);
        try {
            assertEquals("Empty Cosmic Jar", empty.getHoverName().getString());
            int tries = 0;
            while (CosmicJar.energy(empty) == 0 && tries++ < 1000) CosmicJar.maybeCharge(player);
            assertEquals(1, CosmicJar.energy(empty));
            // The full jar in the earlier slot stays at CAPACITY, so charging skipped it.
            assertEquals(CosmicJar.CAPACITY, CosmicJar.energy(full));
            // Each charge posts an action-bar message with the jar's energy out of 4.
            assertTrue(player.messages.getLast().actionBar());
            assertEquals("The Cosmic Jar gathers energy: 1/4", player.messages.getLast().text().getString());
            while (!CosmicJar.isFull(empty) && tries++ < 5000) CosmicJar.maybeCharge(player);
            assertEquals("The Cosmic Jar is full: 4/4", player.messages.getLast().text().getString());
            assertEquals("Full Cosmic Jar", empty.getHoverName().getString());
        } finally {
            player.getInventory().setItem(0, first);
            player.getInventory().setItem(1, second);
        }
    }
}
