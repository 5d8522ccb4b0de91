package dev.alrarex.wormholes.mixin;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * In the Wilds water dimension, a player standing in water shallower than {@link #SHALLOW} blocks
 * is not treated as being in water: the water height entry is dropped and the update reports no
 * water. Other entities and dimensions are untouched.
 */
@Mixin(net.minecraft.world.entity.Entity.class)
public abstract class WildsShallowWaterMixin {
    private static final double SHALLOW = 0.5;

    /**
     * This is NeoForge's per-fluid-type height map, which the update below writes.
     */
    @Shadow protected it.unimi.dsi.fastutil.objects.Object2DoubleMap<net.neoforged.neoforge.fluids.FluidType> forgeFluidTypeHeight;

    @Inject(method = "updateFluidHeightAndDoFluidPushing(Lnet/minecraft/tags/TagKey;D)Z", at = @At("RETURN"), cancellable = true)
    private void hyperspace_wormholes$wadeShallowWater(TagKey<Fluid> fluid, double scale, CallbackInfoReturnable<Boolean> cir) {
        net.minecraft.world.entity.Entity self = (net.minecraft.world.entity.Entity) (Object) this;
        // Acts only after vanilla found water, and only for players. Any other fluid tag or a
        // false result passes through.
        if (!cir.getReturnValueZ() || fluid != FluidTags.WATER || !(self instanceof net.minecraft.world.entity.player.Player)) return;
        if (self.level().dimension() != dev.alrarex.wormholes.Wormholes.WILDS_WATER) return;
        // This reads the height just recorded by the update. A height of 0.3 is dropped, and
        // exactly 0.5 still counts as water.
        if (self.getFluidHeight(FluidTags.WATER) < SHALLOW) {
            // Removing the entry keeps the stored water height consistent with the false return.
            this.forgeFluidTypeHeight.removeDouble(net.neoforged.neoforge.common.NeoForgeMod.WATER_TYPE.value());
            cir.setReturnValue(false);
        }
    }
}
