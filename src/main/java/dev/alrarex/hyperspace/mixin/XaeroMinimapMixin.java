package dev.alrarex.hyperspace.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.alrarex.hyperspace.MapIcons;
import dev.alrarex.hyperspace.MinimapIcons;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders the Hyperspace map icons into Xaero's Minimap, injected at the return of the minimap's
 * element renderer. Only applies when that mod is loaded ({@code @Pseudo} tolerates the absent target).
 */
@Pseudo
@Mixin(targets = "xaero.hud.minimap.element.render.MinimapElementRendererHandler", remap = false)
public class XaeroMinimapMixin {
    /**
     * The full descriptor pins one overload of render. With require = 0, a missing or changed
     * target does not fail the game; the icons simply do not appear.
     */
    @Inject(method = "render(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/world/phys/Vec3;FLcom/mojang/blaze3d/pipeline/RenderTarget;DLnet/minecraft/resources/ResourceKey;)V", at = @At("RETURN"), require = 0)
    private void hyperspace_wormholes$icons(GuiGraphics graphics, Vec3 renderPos, float partialTick,
                                            RenderTarget framebuffer, double backgroundCoordinateScale,
                                            ResourceKey<Level> mapDimension, CallbackInfo ci) {
        // Records that this hook fired, labelled with the map that called it.
        MapIcons.hooked("Xaero's Minimap render");
        // Passes the handler instance itself along with the frame's position and dimension.
        MinimapIcons.render(this, graphics, renderPos, mapDimension);
    }
}
