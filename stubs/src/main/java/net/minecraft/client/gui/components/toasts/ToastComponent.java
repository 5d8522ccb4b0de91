/** Stand-in for Minecraft's ToastComponent: the toast popups; none are queued here, so render draws nothing. */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
    /** Draws the visible toasts in the top right corner; there are none to draw. */
    public void render(GuiGraphics graphics) {}
}
