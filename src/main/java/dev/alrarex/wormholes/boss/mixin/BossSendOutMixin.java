/*
 * Lets boss code override two lookups on an active battle Pokémon. Its send-out position comes
 * from Bosses.sendOutAt and its opposite opponent from BossActor.opposite, and each replaces the
 * normal result only when it is non-null.
 */
package dev.alrarex.wormholes.boss.mixin;

import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.Targetable;

import dev.alrarex.wormholes.boss.BossActor;
import dev.alrarex.wormholes.boss.Bosses;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Boss battles may choose send-out spots and opposite opponents themselves. */
@Mixin(value = ActiveBattlePokemon.class, remap = false)
public abstract class BossSendOutMixin {

    @Inject(method = "getSendOutPosition", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$reservedSpot(CallbackInfoReturnable<Vec3> cir) {
        Vec3 at = Bosses.sendOutAt((ActiveBattlePokemon)(Object) this);
        // A null position keeps Cobblemon's own send-out placement.
        if (at != null) cir.setReturnValue(at);
    }

    // The opposite opponent comes from BossActor when it names one.
    @Inject(method = "getOppositeOpponent", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$opposite(CallbackInfoReturnable<Targetable> cir) {
        ActiveBattlePokemon pokemon = BossActor.opposite((ActiveBattlePokemon)(Object) this);
        // A null from BossActor.opposite falls back to the default opposite-opponent lookup.
        if (pokemon != null) cir.setReturnValue(pokemon);
    }
}
