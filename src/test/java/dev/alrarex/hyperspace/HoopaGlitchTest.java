/*
 * Checks what a glitch packet does on the client inside Hyperspace. The screen is eaten by bars
 * during the hold and then stays hidden, the playing track breaks up and stops, and leaving
 * Hyperspace lets the hidden screen go.
 */
package dev.alrarex.hyperspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class HoopaGlitchTest {
    private static final Minecraft CLIENT = Game.GAME.client;

    @Test
    void aGlitchFromTheServerTearsTheScreenAndTheMusic() {
        HyperspaceMusicTest.inHyperspace(() -> {
            // 130 client ticks give the Hyperspace music time to start a track.
            for (int i = 0; i < 130; i++) CLIENT.tick();
            SoundInstance track = HyperspaceMusicTest.played().getLast();
            PacketDistributor.sendToPlayer(Game.GAME.player, new HoopaEvent.Glitch(10));
            // The hold is 10 ticks (500 ms): the bars slide off as it runs, then the screen stays hidden.
            assertFalse(HoopaGlitch.hidden());
            // Partway through the hold, less than the full 100 is eaten.
            assertTrue(HoopaGlitch.eaten(100, 10) < 100);
            // The hold here runs on wall time, so the test sleeps past its 500 ms.
            sleep(600);
            assertEquals(100, HoopaGlitch.eaten(100, 10));
            assertTrue(HoopaGlitch.hidden());
            // The track breaks up over the glitch's ticks and stops.
            for (int i = 0; i < 10; i++) CLIENT.tick();
            assertFalse(CLIENT.getSoundManager().isActive(track));
        });
        // Out of Hyperspace the hidden screen is let go.
        assertFalse(HoopaGlitch.hidden());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
