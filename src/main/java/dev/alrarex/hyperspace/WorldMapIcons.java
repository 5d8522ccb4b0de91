/*
 * Draws distortion marks for the shown dimension on the world map. Each mark's block position is
 * turned into GUI coordinates, the mark under the mouse is drawn larger, and its tooltip is shown.
 */
package dev.alrarex.hyperspace;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class WorldMapIcons {
    private static final float ICON = 1.125f;
    /**
     * Extra factor for the hovered mark: 1.125 × 1.25 = 1.40625.
     */
    private static final float HOVERED = 1.25f;
    private static final double REACH = 10.0;

    private WorldMapIcons() {
    }

    public static void render(GuiGraphics graphics, int mouseX, int mouseY, double cameraX, double cameraZ,
            double scale, double screenScale, ResourceKey<Level> shown) {
        // Nothing is drawn when no dimension is shown or it has no marks.
        if (shown == null || MapIcons.marks(shown).isEmpty()) return;
        var screen = screen(cameraX, cameraZ, scale, screenScale);
        // REACH is the distance MapIcons.under uses to pick the mark under the mouse; the result
        // is compared by reference below.
        MapDistortions.Mark hit = MapIcons.under(mouseX, mouseY, REACH, shown, screen);
        for (MapDistortions.Mark mark : MapIcons.marks(shown)) draw(graphics, screen.apply(mark.pos()), mark == hit);
        if (hit != null)
            graphics.renderComponentTooltip(Minecraft.getInstance().font, MapIcons.tooltip(hit), mouseX, mouseY);
    }

    private static void draw(GuiGraphics graphics, double[] at, boolean hovered) {
        // The 16 by 16 texture is drawn with its center on the point (offset -8) and scaled there,
        // with blending on only while it is drawn.
        float size = hovered ? ICON * HOVERED : ICON;
        graphics.pose().pushPose();
        graphics.pose().translate((float) at[0], (float) at[1], 0);
        graphics.pose().scale(size, size, 1);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.blit(MapIcons.DISTORTION, -8, -8, 0, 0, 16, 16, 16, 16);
        RenderSystem.disableBlend();
        graphics.pose().popPose();
    }

    // Maps a block position to GUI coordinates on the world map.
    private static Function<BlockPos, double[]> screen(double cameraX, double cameraZ,
            double scale, double screenScale) {
        Window window = Minecraft.getInstance().getWindow();
        // A screenScale of zero or less falls back to the window's own GUI scale.
        double guiScale = screenScale > 0 ? screenScale : window.getGuiScale();
        // The offset from the camera, taken at the block center, is scaled and added to the window
        // center in pixels, then divided by the GUI scale. For example, a 1920-wide window at GUI
        // scale 2 with the block at cameraX gives (960 + 0.5) / 2 = 480.25.
        return pos -> new double[]{
            (window.getWidth() / 2 + (pos.getX() + 0.5 - cameraX) * scale) / guiScale,
            (window.getHeight() / 2 + (pos.getZ() + 0.5 - cameraZ) * scale) / guiScale};
    }
}
