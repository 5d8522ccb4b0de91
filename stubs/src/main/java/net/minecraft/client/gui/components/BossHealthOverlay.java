/** Stand-in for Minecraft's BossHealthOverlay: the boss bars; no boss events reach the client here, so render draws none. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public class BossHealthOverlay {
    /** Draws the boss bars under the top of the screen; there are none to draw. */
    public void render(GuiGraphics graphics) {}
}
