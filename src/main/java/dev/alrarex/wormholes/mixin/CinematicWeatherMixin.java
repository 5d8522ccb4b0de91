package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.client.render.SnowstormParticle;

import dev.alrarex.wormholes.client.BossTransition;
import dev.alrarex.wormholes.client.cinematic.Cinematics;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides Mega Showdown's weather particles while a cinematic is showing or a boss transition hides the UI.
 *
 * <p>Only effects in the {@code mega_showdown} namespace whose path starts with {@code weather_} or ends with
 * {@code sundrop} are skipped.
 */
@Mixin(SnowstormParticle.class)
public abstract class CinematicWeatherMixin {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$noWeatherInCinematic(CallbackInfo ci) {
        // Outside a cinematic or a UI-hiding transition, the effect id is never looked up.
        if (!Cinematics.isShowing() && !BossTransition.hidesUi()) {
            return;
        }
        ResourceLocation id = ((SnowstormParticle) (Object) this).getStorm().getEffect().getId();
        // Only mega_showdown effects are skipped. Example: a path of weather_rain matches, but
        // sundrop_burst does not, since it only starts with sundrop. Other Snowstorm particles
        // keep rendering during a shot.
        if (id.getNamespace().equals("mega_showdown")
                && (id.getPath().startsWith("weather_") || id.getPath().endsWith("sundrop"))) {
            ci.cancel();
        }
    }
}
