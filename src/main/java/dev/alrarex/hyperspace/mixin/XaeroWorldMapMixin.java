package dev.alrarex.hyperspace.mixin;

import dev.alrarex.hyperspace.MapIcons;
import dev.alrarex.hyperspace.WorldMapIcons;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders the Hyperspace map icons into Xaero's World Map. Injected at the end of
 * {@code GuiMap.render}, reading the private camera/zoom fields through {@link Shadow}.
 * Only applies when that mod is loaded ({@code @Pseudo} tolerates the absent target).
 */
@Pseudo
@Mixin(targets = "xaero.map.gui.GuiMap", remap = false)
public abstract class XaeroWorldMapMixin {
    /**
     * Read when the injection runs. Names and types must match GuiMap's private fields.
     */
    @Shadow private double cameraX;
    @Shadow private double cameraZ;
    @Shadow private double scale;
    @Shadow private double screenScale;
    @Shadow private ResourceKey<Level> lastViewedDimensionId;

    /**
     * At TAIL, the icons are drawn after the map itself. With require = 0, a missing render target
     * means no icons rather than a failure.
     */
    @Inject(method = "render", at = @At("TAIL"), require = 0)
    private void hyperspace_wormholes$icons(GuiGraphics graphics, int mouseX, int mouseY, float partialTick,
                                            CallbackInfo ci) {
        // Records that this hook fired, labelled with the map that called it.
        MapIcons.hooked("Xaero's World Map render");
        WorldMapIcons.render(graphics, mouseX, mouseY, cameraX, cameraZ, scale, screenScale,
                lastViewedDimensionId);
    }
}
