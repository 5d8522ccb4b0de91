/** Stand-in for Minecraft's Screen: title, size, widgets and children; init is called with the window size by Minecraft.setScreen. */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component title;
    public int width, height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    public List<FormattedCharSequence> tooltip;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        // Widgets are cleared and init runs on every call; Minecraft runs init only the first time
        // and repositions later, and NeoForge posts ScreenEvent.Init around it, which is not done
        // here.
        clearWidgets();
        init();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        children.clear();
        renderables.clear();
        setFocused(null);
    }

    @Override public List<? extends GuiEventListener> children() { return children; }

    public void setTooltipForNextRenderPass(List<FormattedCharSequence> lines) { tooltip = lines; }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable r : new ArrayList<>(renderables)) r.render(graphics, mouseX, mouseY, partialTick);
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Only Escape is handled here; Minecraft also moves focus with Tab and the arrow keys.
        if (key == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() { minecraft.setScreen(null); }

    public void tick() {}

    public void removed() {}

    public static boolean hasShiftDown() { return com.mojang.blaze3d.platform.InputConstants.down.contains(340) || com.mojang.blaze3d.platform.InputConstants.down.contains(344); }
}
