/** Stand-in for Minecraft's AbstractButton: a widget that is pressed by a click or Enter. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    public abstract void onPress();

    @Override public void onClick(double mouseX, double mouseY) { onPress(); }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (!active || !visible || key != 257 && key != 32 && key != 335) return false;
        // No press sound is played here, unlike Minecraft.
        onPress();
        return true;
    }

    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
}
