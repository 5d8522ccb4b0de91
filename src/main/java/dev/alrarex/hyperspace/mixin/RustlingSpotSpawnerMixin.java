package dev.alrarex.hyperspace.mixin;

import dev.alrarex.hyperspace.Hyperspace;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Nothing from Rustling Spots spawns in Hyperspace: {@code SpotSpawner.trySpawnOneNearPlayer} is
 * cancelled whenever the level is the Hyperspace dimension.
 *
 * <p><b>Pseudo-mixin:</b> Rustling Spots is an optional dependency, so the target is named as a
 * STRING and {@code @Pseudo} lets the mixin tolerate the target being absent (it just doesn't apply).
 */
@Pseudo
@Mixin(targets = "net.levelscraft7.rustlingspots.spot.SpotSpawner", remap = false)
public class RustlingSpotSpawnerMixin {
    /**
     * Runs at HEAD and cancels, so none of the spawner's work runs in Hyperspace.
     */
    @Inject(method = "trySpawnOneNearPlayer", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$notInHyperspace(ServerLevel level, ServerPlayer player, CallbackInfo ci) {
        // Identity comparison on the dimension key. Every other dimension falls through to the
        // original spawner.
        if (level.dimension() == Hyperspace.HYPERSPACE) ci.cancel();
    }
}
