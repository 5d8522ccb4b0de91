/** Stand-in for Minecraft's ContainerObjectSelectionList: a selection list whose entries hold widgets. */
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractSelectionList<E> {
    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) { super(minecraft, width, height, y, itemHeight); }

    public abstract static class Entry<E extends Entry<E>> extends AbstractSelectionList.Entry<E> implements ContainerEventHandler {
        private GuiEventListener focused;

        public abstract List<? extends NarratableEntry> narratables();

        @Override public GuiEventListener getFocused() { return focused; }

        @Override
        public void setFocused(GuiEventListener child) {
            if (focused != null) focused.setFocused(false);
            if (child != null) child.setFocused(true);
            focused = child;
        }
    }
}
