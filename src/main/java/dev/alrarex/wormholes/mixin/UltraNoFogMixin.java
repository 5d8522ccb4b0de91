package dev.alrarex.wormholes.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.ride.UltraDimensions;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the terrain fog in Ultra dimensions: clear underwater in the Ultra Deep Sea, a distant
 * haze in the sky zones, closer fog in the plant, ruin and forest dimensions, vanilla fog in other
 * zones and no fog anywhere else. Blindness and Darkness keep the vanilla fog, and so does being
 * inside any fluid outside the Ultra Deep Sea.
 */
@Mixin(FogRenderer.class)
public abstract class UltraNoFogMixin {
    private static final float PLANT_START = 44.0F;
    private static final float PLANT_REACH = 1.6F;
    private static final float RUIN_START = 4.0F;
    private static final float RUIN_END = 96.0F;
    private static final float FOREST_START = 24.0F;
    private static final float FOREST_END = 200.0F;

    /**
     * Runs at RETURN, so vanilla has already set its fog and every early return below keeps it.
     * With require = 0, a missing target is skipped without an error.
     */
    @Inject(method = "setupFog", at = @At("RETURN"), require = 0)
    private static void hyperspace_wormholes$noUltraFog(
            Camera camera,
            FogRenderer.FogMode fogMode,
            float viewDistance,
            boolean foggy,
            float partialTicks,
            CallbackInfo ci
    ) {
        // Only terrain fog is replaced; sky fog keeps the vanilla values.
        if (fogMode != FogRenderer.FogMode.FOG_TERRAIN) return;
        if (!UltraDimensions.isUltra(camera.getEntity().level())) return;
        if (camera.getEntity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS))) {
            return;
        }
        // Underwater in the Ultra Deep Sea the view is clear.
        if (camera.getFluidInCamera() == net.minecraft.world.level.material.FogType.WATER
                && camera.getEntity().level().dimension() == Wormholes.ULTRA_DEEP_SEA) {
            // Putting both start and end at Float.MAX_VALUE moves the fog beyond any reachable
            // distance, so nothing is fogged.
            RenderSystem.setShaderFogStart(Float.MAX_VALUE);
            RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
            return;
        }

        // In-air rules only from here; inside any other fluid the vanilla fog stays.
        if (camera.getFluidInCamera() != net.minecraft.world.level.material.FogType.NONE) return;

        // Sky zones get a fixed distant haze.
        if (dev.alrarex.wormholes.ride.UltraZones.isSky(camera.getEntity().level())) {
            RenderSystem.setShaderFogStart(80.0f);
            RenderSystem.setShaderFogEnd(260.0f);
            return;
        }

        if (camera.getEntity().level().dimension() == Wormholes.ULTRA_PLANT) {
            RenderSystem.setShaderFogStart(PLANT_START);
            // The end has a floor of 88: viewDistance 48 gives 76.8, which is raised to 88;
            // viewDistance 96 gives 153.6.
            RenderSystem.setShaderFogEnd(Math.max(viewDistance * PLANT_REACH, 88.0f));
            return;
        }
        if (camera.getEntity().level().dimension() == Wormholes.ULTRA_RUIN) {
            // Fog starts close so nearby walls stay legible while the distance fades out.
            RenderSystem.setShaderFogStart(RUIN_START);
            // The end is capped at 96: viewDistance 160 ends at 96, while viewDistance 64 ends at
            // 64.
            RenderSystem.setShaderFogEnd(Math.min(viewDistance, RUIN_END));
            return;
        }
        if (camera.getEntity().level().dimension() == Wormholes.ULTRA_FOREST) {
            RenderSystem.setShaderFogStart(FOREST_START);
            // The end is capped at 200: viewDistance 100 gives 150, and viewDistance 160 gives
            // 240, which is capped to 200.
            RenderSystem.setShaderFogEnd(Math.min(viewDistance * 1.5f, FOREST_END));
            return;
        }

        // Other zones keep the vanilla fog.
        if (dev.alrarex.wormholes.ride.UltraZones.isZone(camera.getEntity().level())) {
            return;
        }

        // Default Ultra space reads as clear air.
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
    }
}
