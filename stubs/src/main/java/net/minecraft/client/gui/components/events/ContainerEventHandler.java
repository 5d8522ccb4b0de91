/** Stand-in for Minecraft's ContainerEventHandler: a GUI element that passes input to its children. */
package net.minecraft.client.gui.components.events;

import java.util.List;

public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    GuiEventListener getFocused();

    void setFocused(GuiEventListener focused);

    @Override
    default boolean mouseClicked(double x, double y, int button) {
        for (GuiEventListener child : children()) {
            if (child.mouseClicked(x, y, button)) {
                setFocused(child);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        for (GuiEventListener child : children()) {
            // Every child under the mouse is tried in turn until one takes the scroll; Minecraft
            // offers it only to the first child under the mouse.
            if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, scrollX, scrollY)) return true;
        }
        return false;
    }

    @Override
    default boolean keyPressed(int key, int scan, int mods) { return getFocused() != null && getFocused().keyPressed(key, scan, mods); }

    @Override
    default boolean charTyped(char c, int mods) { return getFocused() != null && getFocused().charTyped(c, mods); }
}
