/** Stand-in for Minecraft's EditBox: keeps its text, applies its filter and max length, and calls its responder. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) set(value.substring(0, maxLength));
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        set(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    public String getValue() { return value; }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void insertText(String text) {
        // Text is always added at the end, because no cursor or selection is kept; Minecraft
        // inserts at the cursor and replaces the selection.
        String next = value + text;
        if (next.length() > maxLength) next = next.substring(0, maxLength);
        if (filter.test(next)) set(next);
    }

    @Override
    public boolean charTyped(char c, int mods) {
        // Unlike Minecraft, the section sign is accepted and visibility is not checked.
        if (!isFocused() || c < ' ' || c == 127) return false;
        insertText(Character.toString(c));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Only backspace is handled, dropping the last character; Minecraft also handles delete,
        // arrows, home, end and the copy and paste shortcuts.
        if (!isFocused() || key != 259 || value.isEmpty()) return false;
        String next = value.substring(0, value.length() - 1);
        if (filter.test(next)) set(next);
        return true;
    }

    private void set(String text) {
        value = text;
        if (responder != null) responder.accept(text);
    }

    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
}
