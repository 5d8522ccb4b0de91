/** Stand-in for Minecraft's GuiGraphics: draw calls do nothing; pose() is a real PoseStack and sizes come from the window. */
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public PoseStack pose() { return pose; }

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }

    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }

    public void flush() { bufferSource.endBatch(); }

    public void setColor(float r, float g, float b, float a) { RenderSystem.setShaderColor(r, g, b, a); }

    public void fill(int x0, int y0, int x1, int y1, int color) {}

    public void fillGradient(int x0, int y0, int x1, int y1, int from, int to) {}

    public void renderOutline(int x, int y, int width, int height, int color) {}

    /**
     * No scissor stack is kept, so an unmatched disableScissor does nothing here, while Minecraft
     * throws on stack underflow.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {}

    public void disableScissor() {}

    /**
     * Returns the end x as if the text were drawn, so layout code gets real widths, but nothing is
     * drawn and the color and shadow are ignored.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return x + font.width(text); }

    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return x + font.width(text); }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return x + font.width(text); }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {}

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int texWidth, int texHeight) {}

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {}

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {}

    public void blitSprite(ResourceLocation sprite, int texWidth, int texHeight, int u, int v, int x, int y, int width, int height) {}

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {}
}
