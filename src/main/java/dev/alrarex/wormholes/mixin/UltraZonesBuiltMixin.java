/*
 * Forces structure generation on for Ultra levels by OR-ing the vanilla answer from
 * shouldGenerateStructures with an Ultra check on the manager's level.
 */
package dev.alrarex.wormholes.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.alrarex.wormholes.ride.UltraDimensions;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Structures always generate in Ultra dimensions, even when structure generation is turned off for
 * the world.
 */
@Mixin(StructureManager.class)
public abstract class UltraZonesBuiltMixin {
    /**
     * The manager's level accessor; only a WorldGenLevel exposes the server level that
     * UltraDimensions.isUltra is given.
     */
    @Shadow @Final private LevelAccessor level;

    @ModifyReturnValue(method = "shouldGenerateStructures", at = @At("RETURN"))
    private boolean hyperspace_wormholes$buildZones(boolean generateStructures) {
        // && binds tighter than ||, so a true vanilla answer is returned as is and the Ultra check
        // runs only when it is false.
        return generateStructures || level instanceof WorldGenLevel wgl && UltraDimensions.isUltra(wgl.getLevel());
    }
}
