/** Stand-in for Cobblemon's RenderHelper top-level functions: text drawing (not rebuilt) and health-bar colours. */
package com.cobblemon.mod.common.client.render;

import kotlin.Pair;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

public final class RenderHelperKt {
    private RenderHelperKt() {}

    public static void drawScaledText(GuiGraphics context, ResourceLocation font, MutableComponent text, Number x, Number y, float scale,
                                      Number opacity, int maxCharacterWidth, int colour, boolean centered, boolean shadow, Integer pMouseX, Integer pMouseY) {}

    public static Pair<Float, Float> getDepletableRedGreen(float ratio, float yellowRatio, float redRatio) {
        float red = ratio > yellowRatio ? 2 * (1 - ratio) : 1F;
        float green = ratio > yellowRatio ? 1F : ratio > redRatio ? ratio / yellowRatio : 0F;
        return new Pair<>(Math.min(1F, red), green);
    }
}
