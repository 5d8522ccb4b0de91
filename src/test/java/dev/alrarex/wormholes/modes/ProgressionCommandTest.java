/*
 * Drives the /progression command as a player would type it and checks both its chat replies and
 * the stored record. One test marks Ultra Beasts beaten and unbeaten, sets Necrozma and Hoopa, and
 * resets. The other shows, sets and resets the H&W mode. Game.type returns lines tagged "[chat]"
 * or "[screen]", and chat drops the screen lines so only the command's own text is compared.
 */
package dev.alrarex.wormholes.modes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Game;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class ProgressionCommandTest {
    private static final ServerPlayer PLAYER = Game.GAME.player;

    /** What the typed command put in chat (a mode screen reopening from an earlier prompt is left out). */
    private static String chat(String command) {
        // The multiline flag makes ^ match at each line start, so every whole "[screen]" line is
        // removed together with its newline.
        return Game.type(command).replaceAll("(?m)^\\[screen].*\n", "");
    }

    @Test
    void beatUnbeatNecrozmaHoopaAndResetChangeTheRecordTheCommandShows() {
        chat("/progression Player reset");
        // The typed name Buzzwole is stored in lower case.
        assertEquals("[chat] Marked buzzwole as beaten for Player.\n", chat("/progression Player beat Buzzwole"));
        assertEquals(List.of("buzzwole"), Progression.progress(PLAYER).ultraBeasts());
        assertTrue(chat("/progression Player").contains("Ultra Beasts beaten: 1 of 7 (buzzwole)"));

        // Naganadel counts as Poipole, which is post-game, so it can't be marked.
        assertTrue(chat("/progression Player beat naganadel").startsWith("[chat] Unknown Ultra Beast: naganadel."));
        chat("/progression Player beat all");
        assertEquals(7, Progression.progress(PLAYER).ultraBeasts().size());
        chat("/progression Player unbeat guzzlord");
        // Without a player name the command reports on whoever runs it, here Player.
        assertTrue(chat("/progression").contains("Still to beat: guzzlord"));

        chat("/progression Player necrozma true");
        chat("/progression Player hoopa true");
        String shown = chat("/progression Player");
        assertTrue(shown.contains("Necrozma: beaten") && shown.contains("White wormholes: the game's odds, no pity")
                && shown.contains("Hoopa: beaten"), shown);

        assertEquals("[chat] Reset the Progression progress of Player.\n", chat("/progression Player reset"));
        assertEquals(Progression.Progress.NONE, Progression.progress(PLAYER));
    }

    @Test
    void modeIsShownSetAndResetToAskAgain() {
        try {
            // Setting a mode gives two lines: the choice message and the command's confirmation.
            assertEquals("[chat] Mode chosen: Progression\n[chat] Player now plays Progression.\n",
                    chat("/progression mode Player progression"));
            assertEquals(HwMode.PROGRESSION, HwModes.chosen(PLAYER));
            assertEquals("[chat] Player plays Progression.\n", chat("/progression mode"));
            assertTrue(chat("/progression Player").startsWith("[chat] Player plays Progression."));

            // startsWith lets other lines follow the prompt.
            assertTrue(Game.type("/progression mode Player reset").startsWith("[chat] Player is asked to pick an H&W mode again.\n"));
            assertNull(HwModes.chosen(PLAYER));
        } finally {
            // The finally block leaves the player on standard for the other tests.
            chat("/progression mode Player standard");
        }
    }
}
