package dev.alrarex.hyperspace;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the icons on Xaero's Minimap.
 *
 * There is no API for placing an icon on its map, so this hands the handler's
 * own translatePosition method each mark's offset and draws where it says. If
 * any of that stops working, the icons are turned off and the rest of the mod
 * is unaffected.
 *
 * The reflected members are looked up once and then used from cache.
 */
public final class MinimapIcons {
    /**
     * The handler is named by string, so this compiles and loads without the minimap mod.
     */
    private static final String OVER_MAP =
            "xaero.hud.minimap.element.render.over.MinimapElementOverMapRendererHandler";
    private static final float ICON = 0.6F;

    /**
     * Once set this is never cleared, so after one failure the icons stay off for the rest of the
     * run.
     */
    private static boolean failed;
    private static Class<?> overMap;
    private static Field ps, pc, zoom, halfViewW, halfViewH, specW, specH;
    private static Field circle, optionalScale, partialTranslate;
    private static Method translate;

    private MinimapIcons() {}

    /** Draw this handler's icons. Failures stop the icons, never the frame. */
    public static void render(Object handler, GuiGraphics graphics, Vec3 renderPos, ResourceKey<Level> shownLevel) {
        // Cheap checks come before any reflection.
        if (failed || MapIcons.marks(shownLevel).isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Only draw when the shown level is the one the player is in.
        if (minecraft.level == null || shownLevel == null || !minecraft.level.dimension().equals(shownLevel)) return;
        try {
            // Looked up on first use; if this throws, the catch sets failed and it is not retried.
            if (overMap == null) lookUp();
            // Other handler types are skipped without counting as a failure.
            if (!overMap.isInstance(handler)) return;

            // Icons are drawn at 0.6 of the handler's own scale.
            float scale = optionalScale.getFloat(handler) * ICON;
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();

            double[] partial = (double[]) partialTranslate.get(handler);
            PoseStack stack = graphics.pose();
            // The arguments for translatePosition; slots 7 and 8 take each mark's offset.
            Object[] place = {stack, specW.getInt(handler), specH.getInt(handler),
                    halfViewW.getInt(handler), halfViewH.getInt(handler),
                    ps.getDouble(handler), pc.getDouble(handler), 0.0, 0.0,
                    zoom.getDouble(handler), circle.getBoolean(handler), partial};

            // The same argument array serves every mark; only slots 7 and 8 change.
            for (MapDistortions.Mark mark : MapIcons.marks(shownLevel)) {
                // Offset from the render position to the block centre: block x 10 with renderPos.x
                // 4.2 gives 6.3.
                place[7] = mark.pos().getX() + 0.5 - renderPos.x;
                place[8] = mark.pos().getZ() + 0.5 - renderPos.z;
                draw(graphics, stack, place, partial, scale);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // RuntimeException is caught too, so a cast or null failure from a changed handler
            // also turns the icons off.
            failed = true;
            Hyperspace.LOGGER.warn("Couldn't draw map icons on Xaero's Minimap; leaving them off", e);
        }
    }

    private static void draw(GuiGraphics graphics, PoseStack stack, Object[] place,
            double[] partial, float scale) throws ReflectiveOperationException {
        // Popped in finally, so an early return or exception leaves the pose stack as it was.
        stack.pushPose();
        try {
            // A true result means the handler won't have this position drawn.
            if ((boolean) translate.invoke(null, place)) return;
            stack.translate(partial[0], partial[1], 0.0);
            stack.scale(scale, scale, 1.0F);
            // The 16x16 icon, centred on the position.
            graphics.blit(MapIcons.DISTORTION, -8, -8, 0.0F, 0.0F, 16, 16, 16, 16);
        } finally {
            stack.popPose();
        }
    }

    private static void lookUp() throws ReflectiveOperationException {
        overMap = Class.forName(OVER_MAP);
        ps = field("ps");
        pc = field("pc");
        zoom = field("zoom");
        halfViewW = field("halfViewW");
        halfViewH = field("halfViewH");
        specW = field("specW");
        specH = field("specH");
        circle = field("circle");
        optionalScale = field("optionalScale");
        partialTranslate = field("partialTranslate");
        // getMethod finds only public methods, while fields use getDeclaredField and
        // setAccessible, so they may be non-public but must be declared on this class itself.
        translate = overMap.getMethod("translatePosition", PoseStack.class,
                int.class, int.class, int.class, int.class,
                double.class, double.class, double.class, double.class, double.class,
                boolean.class, double[].class);
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = overMap.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
