package dev.alrarex.wormholes.mixin;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives Cobblemon's move, impact and status sounds and Pokémon cries a range of at least
 * {@link #HEARING} blocks.
 */
@Mixin(SoundEvent.class)
public abstract class BattleSoundRangeMixin {
    /** Minimum range, in blocks, for those battle sounds. */
    private static final float HEARING = 48;

    /**
     * This adjusts the range vanilla already computed, and only ever raises it. A range of 16
     * becomes 48, while 64 stays 64.
     */
    @Inject(method = "getRange", at = @At("RETURN"), cancellable = true)
    private void hyperspace_wormholes$battleSoundRange(float volume, CallbackInfoReturnable<Float> cir) {
        ResourceLocation id = ((SoundEvent) (Object) this).getLocation();
        // Sounds from other namespaces keep their vanilla range.
        if (!id.getNamespace().equals("cobblemon")) return;
        String path = id.getPath();
        // A cry needs both the "pokemon." prefix and the ".cry" suffix.
        if (path.startsWith("move.")
            || path.startsWith("impact.")
            || path.startsWith("status.")
            || (path.startsWith("pokemon.") && path.endsWith(".cry"))) {
            cir.setReturnValue(Math.max(cir.getReturnValueF(), HEARING));
        }
    }
}
