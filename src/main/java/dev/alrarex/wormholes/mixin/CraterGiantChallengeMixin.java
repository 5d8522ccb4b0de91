package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.net.serverhandling.ChallengeHandler;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.alrarex.wormholes.ride.CraterGiants;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets a crater giant be challenged from beyond the usual reach, without loosening the rule for anything else.
 *
 * <p>Cobblemon checks {@code canInteractWith} before starting a battle; a crater giant in reach passes as well.
 */
@Mixin(value = ChallengeHandler.class, remap = false)
public abstract class CraterGiantChallengeMixin {

    /**
     * Wraps only the reach check inside handle, so every other rule of the challenge stays as it
     * is.
     */
    @WrapOperation(method = "handle",
            at = @At(value = "INVOKE", target = "Lcom/cobblemon/mod/common/util/PlayerExtensionsKt;"
                    + "canInteractWith(Lnet/minecraft/server/level/ServerPlayer;"
                    + "Lnet/minecraft/world/entity/LivingEntity;F)Z", remap = true))
    private boolean hyperspace_wormholes$craterReach(ServerPlayer player, LivingEntity target, float maxDistance,
                                                     Operation<Boolean> original) {
        // The normal reach test runs first, and anything it accepts passes unchanged. The rule is
        // only ever widened.
        if (original.call(player, target, maxDistance)) {
            return true;
        }
        // Only a PokemonEntity that CraterGiants.inReach accepts gets the extra distance. Any
        // other target that failed stays refused.
        return target instanceof PokemonEntity giant && CraterGiants.inReach(player, giant);
    }
}
