/** Stand-in for Minecraft's AbstractSelectionList: a scrolling column of entries; rendering lays entries out, clicks reach the entry under the mouse. */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.CommonComponents;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget implements ContainerEventHandler {
    protected final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private GuiEventListener focusedChild;
    private double scrollAmount;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, CommonComponents.EMPTY);
        this.itemHeight = itemHeight;
    }

    protected int addEntry(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    @Override public List<E> children() { return entries; }

    @Override public GuiEventListener getFocused() { return focusedChild; }

    @Override
    public void setFocused(GuiEventListener child) {
        if (focusedChild != null) focusedChild.setFocused(false);
        if (child != null) child.setFocused(true);
        focusedChild = child;
    }

    public int getRowWidth() { return 220; }

    public int getRowLeft() { return getX() + width / 2 - getRowWidth() / 2 + 2; }

    protected int getRowTop(int index) { return getY() + 4 - (int) scrollAmount + index * itemHeight; }

    protected int getScrollbarPosition() { return getX() + width / 2 + 124; }

    public void setScrollAmount(double amount) { scrollAmount = Math.max(0, Math.min(amount, Math.max(0, entries.size() * itemHeight + 4 - height))); }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0);
        return true;
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Each entry is asked in list order and the first whose own mouseClicked accepts gets the
        // click, whatever row is under the mouse; Minecraft picks only the entry at the mouse
        // position.
        if (!isMouseOver(x, y)) return false;
        for (E entry : entries) {
            if (entry.mouseClicked(x, y, button)) {
                setFocused(entry);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = getRowLeft(), rowWidth = getRowWidth();
        for (int i = 0; i < entries.size(); i++) {
            int top = getRowTop(i);
            if (top + itemHeight < getY() || top > getY() + height) continue;
            boolean hovered = mouseX >= left && mouseX < left + rowWidth && mouseY >= top && mouseY < top + itemHeight;
            entries.get(i).render(graphics, i, top, left, rowWidth, itemHeight - 4, mouseX, mouseY, hovered, partialTick);
        }
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        public abstract void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick);

        @Override public void setFocused(boolean focused) {}

        /**
         * Always false here, whereas Minecraft's entry reports whether it is the list's focused
         * child.
         */
        @Override public boolean isFocused() { return false; }
    }
}
