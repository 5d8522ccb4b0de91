/*
 * Checks the client's music while its level is Hyperspace. inHyperspace swaps in a bare
 * ClientLevel keyed to the Hyperspace dimension and restores the old level afterwards. played
 * reads the sound engine's record of started sounds, and song maps a sound to its place in the
 * Hyperspace song list. The test ticks the client, then stops the current song to see the next one
 * start.
 */
package dev.alrarex.hyperspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Game;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import org.junit.jupiter.api.Test;

class HyperspaceMusicTest {
    private static final Minecraft CLIENT = Game.GAME.client;

    /** Runs {@code body} with the client's level in Hyperspace, then leaves it. */
    static void inHyperspace(Runnable body) {
        ClientLevel before = CLIENT.level;
        CLIENT.level = new ClientLevel(Hyperspace.HYPERSPACE, before.dimensionType(), before.registryAccess());
        try {
            body.run();
        } finally {
            CLIENT.level = before;
            // One tick after restoring lets the client notice it has left, which stops the song
            // checked after the block.
            CLIENT.tick();
        }
    }

    static List<SoundInstance> played() {
        return CLIENT.getSoundManager().engine().played;
    }

    static int song(SoundInstance sound) {
        // Gives -1 for any sound that is not among the Hyperspace songs.
        return ModSounds.HYPERSPACE_SONGS.stream().map(SoundEvent::getLocation).toList().indexOf(sound.getLocation());
    }

    @Test
    void hyperspacePlaysItsSongsInTurnInsteadOfTheGamesMusic() {
        int before = played().size();
        int stops = CLIENT.getMusicManager().stops;
        SoundInstance[] first = new SoundInstance[1];
        inHyperspace(() -> {
            for (int i = 0; i < 130; i++) CLIENT.tick();
            // Only one sound starts over 130 ticks, so a song is not restarted each tick.
            assertEquals(before + 1, played().size());
            first[0] = played().getLast();
            assertTrue(song(first[0]) >= 0, first[0].toString());
            // The music manager is told to stop at least once per tick, which keeps the game's own
            // music out.
            assertTrue(CLIENT.getMusicManager().stops >= stops + 130);
            // Faded in by now, to the track's level.
            assertTrue(first[0].getVolume() >= 0.5f && first[0].getVolume() <= 1f, "" + first[0].getVolume());
            CLIENT.getSoundManager().stop(first[0]);
            CLIENT.tick();
            assertEquals(before + 2, played().size());
            // Songs go in list order and wrap around: with five songs, stopping song 4 starts song
            // 0.
            assertEquals((song(first[0]) + 1) % 5, song(played().getLast()));
        });
        assertFalse(CLIENT.getSoundManager().isActive(played().getLast()));
    }
}
