package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.ride.NecrozmaFight;
import dev.alrarex.wormholes.ride.UltraWarpRules;
import dev.alrarex.wormholes.ride.WildsShadows;
import dev.alrarex.wormholes.ride.WormholeDestinations;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Holds Pokémon in place: pinned Pokémon and the Necrozma boss skip {@code move} and
 * {@code travel}, and Pokémon held at a wormhole destination only move vertically.
 */
@Mixin(PokemonEntity.class)
public abstract class PokemonEntityMoveMixin {

    /**
     * Pinned Pokémon and the boss apply no movement at all: no collision and no position change.
     */
    @Inject(method = "move", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$pinMove(MoverType type, Vec3 movement, CallbackInfo ci) {
        if (hyperspace_wormholes$held()) ci.cancel();
    }

    /**
     * Strips the horizontal part of every move for a Pokémon held at a wormhole destination, so
     * it can still rise and fall.
     */
    @ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
    private Vec3 hyperspace_wormholes$straightUpAndDown(Vec3 movement) {
        // Only the vertical part survives, so gravity and lift still act. For example, (0.3,
        // -0.08, 0.2) becomes (0, -0.08, 0).
        return WormholeDestinations.held((PokemonEntity) (Object) this)
                ? new Vec3(0, movement.y, 0) : movement;
    }

    /**
     * Cancelling travel means AI or rider input never builds velocity for a held Pokémon.
     */
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$pinTravel(Vec3 input, CallbackInfo ci) {
        if (hyperspace_wormholes$held()) ci.cancel();
    }

    /** Pinned Pokémon and the Necrozma boss don't move. */
    private boolean hyperspace_wormholes$held() {
        PokemonEntity self = (PokemonEntity) (Object) this;
        // move and travel share this check, so both always agree on who is held.
        return UltraWarpRules.isPinned(self) || NecrozmaFight.isBoss(self);
    }

    /**
     * Pinned Pokémon and flying shadows pose as flying; other shadows walk while they move and
     * stand otherwise.
     */
    @Inject(method = "getCurrentPoseType", at = @At("HEAD"), cancellable = true, remap = false)
    private void hyperspace_wormholes$pose(CallbackInfoReturnable<PoseType> cir) {
        PokemonEntity self = (PokemonEntity) (Object) this;
        // Pinned is tested first, so a pinned shadow always flies.
        if (UltraWarpRules.isPinned(self) || WildsShadows.isFlyingShadow(self)) {
            cir.setReturnValue(PoseType.FLY);
        } else if (WildsShadows.isShadow(self)) {
            // "Moving" means the shadow's horizontal position changed since the last tick.
            double moved = Mth.square(self.getX() - self.xo)
                    + Mth.square(self.getZ() - self.zo);
            // 1.0e-4 is a squared distance, meaning 0.01 blocks per tick. Smaller jitter counts as
            // standing. Pokémon that are neither pinned nor shadows keep Cobblemon's own pose.
            cir.setReturnValue(moved > 1.0e-4
                    ? PoseType.WALK
                    : PoseType.STAND);
        }
    }
}
