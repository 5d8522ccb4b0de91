/*
 * Lets some Pokémon entities turn their body as one piece with their facing. When
 * RuinGuzzlord.turns accepts the entity, the body yaw is snapped to the entity's yaw and the rest
 * of BodyRotationControl's client tick, with its gradual body turning, is skipped.
 */
package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.ride.RuinGuzzlord;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.BodyRotationControl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BodyRotationControl.class)
public abstract class GuzzlordTurnMixin {

    @Shadow @Final private Mob mob;

    @Inject(method = "clientTick", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$turnWhole(CallbackInfo ci) {
        // Casting through Object lets the pattern test compile against Mob; other mobs keep
        // vanilla body turning.
        if (!((Object) mob instanceof PokemonEntity pokemon)) return;
        if (RuinGuzzlord.turns(pokemon)) {
            mob.yBodyRot = mob.getYRot();
            ci.cancel();
        }
    }
}
