/** Stand-in for Minecraft's Gui: the in-game HUD; keeps the overlay (action bar) and chat messages it is given; render goes through the HUD's pieces (nothing is drawn), the boss bars and NeoForge's RenderGuiEvent.Post. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    public final List<Component> overlayMessages = new ArrayList<>();
    public final List<Component> chat = new ArrayList<>();
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();

    /**
     * Unlike Minecraft, which keeps one current action-bar message and its display timer, each
     * message is appended to the list here, and animateColor is ignored.
     */
    public void setOverlayMessage(Component message, boolean animateColor) { overlayMessages.add(message); }

    public BossHealthOverlay getBossOverlay() { return bossOverlay; }

    /** Draws the HUD: its pieces in NeoForge's layer order, the boss bars, then RenderGuiEvent.Post for mods. */
    public void render(GuiGraphics graphics, DeltaTracker delta) {
        renderCrosshair(graphics, delta);
        renderHotbar(graphics, delta);
        maybeRenderJumpMeter(graphics, delta);
        maybeRenderExperienceBar(graphics, delta);
        renderHealthLevel(graphics);
        renderArmorLevel(graphics);
        renderFoodLevel(graphics);
        maybeRenderVehicleHealth(graphics, delta);
        renderAirLevel(graphics);
        maybeRenderSelectedItemName(graphics, delta);
        maybeRenderSpectatorTooltip(graphics, delta);
        renderExperienceLevel(graphics, delta);
        bossOverlay.render(graphics);
        // Only the Post event is posted; NeoForge also posts RenderGuiEvent.Pre before the layers,
        // which this stub leaves out.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, delta));
    }

    // The HUD's pieces; nothing is drawn here.
    private void renderCrosshair(GuiGraphics graphics, DeltaTracker delta) {}

    private void renderHotbar(GuiGraphics graphics, DeltaTracker delta) {}

    private void maybeRenderJumpMeter(GuiGraphics graphics, DeltaTracker delta) {}

    private void maybeRenderExperienceBar(GuiGraphics graphics, DeltaTracker delta) {}

    private void renderHealthLevel(GuiGraphics graphics) {}

    private void renderArmorLevel(GuiGraphics graphics) {}

    private void renderFoodLevel(GuiGraphics graphics) {}

    private void maybeRenderVehicleHealth(GuiGraphics graphics, DeltaTracker delta) {}

    private void renderAirLevel(GuiGraphics graphics) {}

    private void maybeRenderSelectedItemName(GuiGraphics graphics, DeltaTracker delta) {}

    private void maybeRenderSpectatorTooltip(GuiGraphics graphics, DeltaTracker delta) {}

    private void renderExperienceLevel(GuiGraphics graphics, DeltaTracker delta) {}
}
