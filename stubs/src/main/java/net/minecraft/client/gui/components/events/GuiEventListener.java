/** Stand-in for Minecraft's GuiEventListener: input callbacks of a GUI element, ignored by default. */
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default void mouseMoved(double x, double y) {}

    default boolean mouseClicked(double x, double y, int button) { return false; }

    default boolean mouseScrolled(double x, double y, double scrollX, double scrollY) { return false; }

    default boolean keyPressed(int key, int scan, int mods) { return false; }

    default boolean charTyped(char c, int mods) { return false; }

    default boolean isMouseOver(double x, double y) { return false; }

    void setFocused(boolean focused);

    boolean isFocused();
}
