package dev.alrarex.hyperspace;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A puzzle-minigame move name drawn into the room it was given: wrapped onto at
 * most two lines and shrunk step by step, down to half size, until it fits.
 */
public class MoveNames {
    private static final float MIN_SCALE = 0.5F;
    private static final float SCALE_STEP = 0.05F;

    /**
     * Draw {@code name} at ({@code x}, {@code y}), wrapped at {@code lineWidth};
     * a second line must also fit within {@code secondLineWidth}.
     */
    public static void draw(GuiGraphics graphics, Font font, Component name,
            float x, float y, int lineWidth, int secondLineWidth, int colour) {
        float scale = 1.0F;
        while (true) {
            // The wrap width grows as the scale shrinks, so the scaled text still fits: width 100
            // at scale 0.5 wraps at 200.
            List<FormattedCharSequence> lines = font.split(name, (int) (lineWidth / scale));
            boolean fits = lines.size() == 1
                    || lines.size() == 2 && font.width(lines.get(1)) * scale <= secondLineWidth;
            // From 1.0 in steps of 0.05 the loop stops near 0.5 and draws then even if the text
            // still doesn't fit; lines past the second are dropped.
            if (fits || scale - SCALE_STEP < MIN_SCALE) {
                graphics.pose().pushPose();
                graphics.pose().translate(x, y, 0);
                graphics.pose().scale(scale, scale, 1);
                for (int i = 0; i < Math.min(2, lines.size()); i++) {
                    // Lines are spaced one pixel tighter than the font's line height.
                    graphics.drawString(font, lines.get(i), 0, i * (font.lineHeight - 1), colour, true);
                }
                graphics.pose().popPose();
                return;
            }
            scale -= SCALE_STEP;
        }
    }
}
