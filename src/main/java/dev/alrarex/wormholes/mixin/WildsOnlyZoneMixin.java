/*
 * Gates each placed feature at its biome-checked placement entry point. The dimension is tested
 * against UltraZones.ZONE_ONLY first, then the feature type, and only features that fail both
 * tests are cancelled.
 */
package dev.alrarex.wormholes.mixin;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** In zone-only dimensions every placed feature except {@code ZoneRocksFeature} is skipped and
 *  reported as not placed. */
@Mixin(PlacedFeature.class)
public class WildsOnlyZoneMixin {
    /**
     * HEAD and cancellable, so a skipped feature never runs its placement modifiers or biome
     * check.
     */
    @Inject(method = "placeWithBiomeCheck", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$onlyZone(
            WorldGenLevel level,
            net.minecraft.world.level.chunk.ChunkGenerator generator,
            net.minecraft.util.RandomSource random,
            net.minecraft.core.BlockPos pos,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // level.getLevel() gives the server level behind the generation region; dimensions outside
        // the set fall through to vanilla.
        if (!dev.alrarex.wormholes.ride.UltraZones.ZONE_ONLY.contains(level.getLevel().dimension())) return;
        // feature() is the configured-feature holder and its value's feature() is the Feature
        // type, so ZoneRocksFeature is matched by class, subclasses included.
        if (((net.minecraft.world.level.levelgen.placement.PlacedFeature) (Object) this).feature().value().feature()
                instanceof dev.alrarex.wormholes.world.ZoneRocksFeature) return;
        // false is the result vanilla reports when a feature placed nothing.
        cir.setReturnValue(false);
    }
}
