/** Stand-in for Minecraft's AbstractContainerEventHandler: keeps the focused child. */
package net.minecraft.client.gui.components.events;

public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
    private GuiEventListener focused;

    @Override public GuiEventListener getFocused() { return focused; }

    @Override
    public void setFocused(GuiEventListener child) {
        if (focused != null) focused.setFocused(false);
        if (child != null) child.setFocused(true);
        focused = child;
    }

    @Override public void setFocused(boolean focused) {}

    @Override public boolean isFocused() { return false; }
}
