package dev.alrarex.wormholes.client;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.ride.TunnelLayout;
import dev.alrarex.wormholes.ride.WarpTunnel;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The ride's overlay: letterbox bands, the distance flown, a controls hint and the stamina bar.
 */
public final class RideHud {
    /** Vanilla's experience bar background, under the mod's own stamina fill. */
    private static final ResourceLocation BAR_BACKGROUND = ResourceLocation.withDefaultNamespace("hud/experience_bar_background");
    private static final ResourceLocation BAR_PROGRESS = Wormholes.id("hud/stamina_bar_progress");

    /** Width of the bar sprites. */
    private static final int BAR_WIDTH = 182;

    /** Length of each on/off phase of the drain warning blink. */
    private static final int BLINK_TICKS = 5;

    /** Filled width of the bar for each whole stamina point. */
    private static final int[] NOTCHES = {0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 101, 111, 121, 131, 141, 151, 161, 171, 182};

    private RideHud() {
    }

    public static void render(final GuiGraphics g, final DeltaTracker delta) {
        final Minecraft mc = Minecraft.getInstance();
        if (!RideClient.isActive() || mc.options.hideGui) return;

        final float pt = delta.getGameTimeDeltaPartialTick(false);
        final float arrival = RideClient.arrival(pt);
        if (arrival <= 0.04f) return; // Nothing to draw until the ride has mostly arrived.

        final int w = g.guiWidth();
        final int h = g.guiHeight();

        // Letterbox bands, each a fifth of the screen, fading towards the middle.
        final int band = h / 5;
        // Alpha 0xB0 is scaled by arrival. The inner colour has zero alpha, so each band fades to
        // clear toward the middle.
        final int shade = ((int) (0xB0 * arrival) << 24) | 0x060212;
        g.fillGradient(0, 0, w, band, shade, 0x060212);
        g.fillGradient(0, h - band, w, h, 0x060212, shade);

        final Font font = mc.font;
        final int titleAlpha = (int) (255 * arrival);
        if (titleAlpha > 8) {
            final double warp = RideClient.warpDistance(pt);
            final TunnelLayout layout = RideClient.layout();
            final Component title = Component.translatable("hyperspace_wormholes.hud.distance_title");
            // Light years are shown only for game-coloured, non-fixed layouts. Otherwise the
            // distance is divided by 1000 with two decimals, e.g. 12345 becomes "12.35".
            final Component value = layout.gameColours() && !layout.isFixed()
                    ? Component.translatable("hyperspace_wormholes.hud.light_years",
                            String.format("%,d", (long) WarpTunnel.lightYears(warp)))
                    : Component.translatable("hyperspace_wormholes.hud.distance",
                            String.format("%,.2f", warp / 1000));
            g.drawString(font, title, w - 8 - font.width(title), 10, (titleAlpha << 24) | 0xFFE9A8);
            // The value beneath the title, right-aligned and enlarged.
            g.pose().pushPose();
            g.pose().translate(w - 8, 22.0F, 0.0F);
            g.pose().scale(1.5f, 1.5f, 1f);
            g.drawString(font, value, -font.width(value), 0, (titleAlpha << 24) | 0xB8C8FF);
            g.pose().popPose();
        }

        g.drawString(font, Component.translatable("hyperspace_wormholes.hud.controls"),
                6, h - 12, ((int) (0xC0 * arrival) << 24) | 0xFFFFFF);
        renderStamina(g, w, h, (int) ((1f - arrival) * 16));
    }

    private static void renderStamina(final GuiGraphics g, final int w, final int h, final int below) {
        // Centred at the bottom; `below` slides the bar off-screen as the arrival fades.
        final int x = (w - BAR_WIDTH) / 2;
        final int y = h - 10 + below;
        final int halves = RideClient.staminaHalves();
        final int full = Math.min(halves / 2, NOTCHES.length - 1);
        int fill = NOTCHES[full];
        // An odd half adds half the gap to the next notch: 7 halves gives 30 + 5 = 35.
        if (halves % 2 == 1 && full < NOTCHES.length - 1) {
            fill += (NOTCHES[full + 1] - NOTCHES[full]) / 2;
        }
        // Blink the last full notch during the final 30 ticks before the next drain.
        final int untilDrain = 100 - Math.max(0, (int) RideClient.time(0f) - 141) % 100;
        // For untilDrain 6–10, 16–20 and 26–30 the bar shows one notch less.
        if (full > 0 && halves % 2 == 0 && !RideClient.exhausted() && untilDrain <= 30 && ((untilDrain - 1) / BLINK_TICKS) % 2 == 1) {
            fill = NOTCHES[full - 1];
        }
        g.blitSprite(BAR_BACKGROUND, x, y, BAR_WIDTH, 5);
        // Draws only the left fill pixels of the progress sprite.
        if (fill > 0) g.blitSprite(BAR_PROGRESS, BAR_WIDTH, 5, 0, 0, x, y, fill, 5);
    }
}
