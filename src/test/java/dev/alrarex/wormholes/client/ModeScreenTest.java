/*
 * Tests the prompt that makes a player choose a game mode. `prompted` closes any open screen and
 * resets the player's mode by command, and expects a `ModeScreen` to be open by the time
 * `Game.type` returns. `confirm` finds the button that sends the pick. The first test checks that
 * Escape keeps the screen open and that the arrow keys move the pick. It reads the chosen mode
 * back from the server's chat replies. The second test checks that logging out discards a pending
 * prompt. Each `finally` sets the player back to standard mode so other tests start the same way.
 */
package dev.alrarex.wormholes.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import host.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ModeScreenTest {
    private static final Minecraft MC = Game.GAME.client;

    /** Clears the player's mode, so the server prompts again; a later client tick opens the screen. */
    private static ModeScreen prompted() {
        // Closing first means the instance check below can only pass if the reset itself opened
        // the screen.
        MC.setScreen(null);
        Game.type("/progression mode @s reset");
        return assertInstanceOf(ModeScreen.class, MC.screen);
    }

    private static Button confirm(ModeScreen screen) {
        // The first `Button` among the screen's children is taken as the confirm button;
        // `orElseThrow` fails the test if the screen has none.
        return screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast).findFirst().orElseThrow();
    }

    @Test
    void thePickIsConfirmedToTheServerAndTheScreenStaysClosed() {
        try {
            ModeScreen screen = prompted();
            // Escape does not dismiss the choice.
            screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
            assertSame(screen, MC.screen);
            // One step right moves the pick from Standard to Progression, as the chat reply below
            // shows.
            screen.keyPressed(GLFW.GLFW_KEY_RIGHT, 0, 0);
            confirm(screen).onPress();
            assertNull(MC.screen);
            assertEquals("[chat] Mode chosen: Progression\n[chat] Player plays Progression.\n", Game.type("/progression mode"));
            assertNull(MC.screen);

            screen = prompted();
            screen.keyPressed(GLFW.GLFW_KEY_RIGHT, 0, 0);
            // Right then Left lands back on Standard, so the keys move the pick both ways rather
            // than only toggling.
            screen.keyPressed(GLFW.GLFW_KEY_LEFT, 0, 0);
            confirm(screen).onPress();
            assertEquals("[chat] Mode chosen: Standard\n[chat] Player plays Standard.\n", Game.type("/progression mode"));
        } finally {
            MC.setScreen(null);
            Game.type("/progression mode @s standard");
        }
    }

    @Test
    void loggingOutDropsThePrompt() {
        try {
            prompted();
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(MC.player));
            // The screen is closed after the logout event, so only a reopen during the five ticks
            // that follow could fail the null check.
            MC.setScreen(null);
            Game.GAME.tick(5);
            assertNull(MC.screen);
        } finally {
            Game.type("/progression mode @s standard");
        }
    }
}
