package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.ride.UltraZones;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels RustlingSpots' "spawn one near a player" step in {@link UltraZones zone} levels, so
 * its spots never spawn Pokémon there.
 *
 * <p>A {@link Pseudo} target: if RustlingSpots isn't installed the mixin is skipped.
 */
@Pseudo
@Mixin(targets = "net.levelscraft7.rustlingspots.spot.SpotSpawner", remap = false)
public class RustlingSpotsWildsMixin {

    /**
     * remap is off because the target is a third-party class, not a Minecraft one.
     */
    @Inject(method = "trySpawnOneNearPlayer", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$notInWilds(ServerLevel level, ServerPlayer player, CallbackInfo ci) {
        // The test is per level, so RustlingSpots keeps spawning normally in every other level.
        if (UltraZones.isZone(level)) {
            ci.cancel();
        }
    }
}
