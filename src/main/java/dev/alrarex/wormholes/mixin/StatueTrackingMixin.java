package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.ride.PlantXurkitrees;
import dev.alrarex.wormholes.ride.StaticPokemon;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Raises the tracking range of planted Xurkitrees and static Pokémon to what
 * {@link PlantXurkitrees} and {@link StaticPokemon} ask for; other entities keep vanilla's range.
 */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public abstract class StatueTrackingMixin {

    @Final
    @Shadow
    Entity entity;

    /**
     * RETURN lets vanilla compute its range first, so the range is only ever raised, never
     * lowered.
     */
    @Inject(method = "getEffectiveRange", at = @At("RETURN"), cancellable = true)
    private void hyperspace_wormholes$statueRange(CallbackInfoReturnable<Integer> cir) {
        // For example, vanilla 80 with requests 0 and 160 gives 160. Requests at or below vanilla
        // leave 80.
        int trackingRange = Math.max(PlantXurkitrees.trackingRange(entity),
                StaticPokemon.trackingRange(entity));
        if (trackingRange > cir.getReturnValue()) cir.setReturnValue(trackingRange);
    }
}
