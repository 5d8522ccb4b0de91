package dev.alrarex.hyperspace.mixin;

import dev.alrarex.hyperspace.IslandEdgeBlock;

import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps the player on the island: self-driven player movement is passed through
 * {@link IslandEdgeBlock#clamp} after the vanilla edge back-off. Other movement types are untouched.
 */
@Mixin(Player.class)
public abstract class PlayerMixin {
    /**
     * At RETURN, the clamp sees the movement after vanilla's edge back-off. Its result replaces
     * the return value, so the clamp has the last word.
     */
    @Inject(method = "maybeBackOffFromEdge", at = @At("RETURN"), cancellable = true)
    private void hyperspace_wormholes$stayOnIsland(Vec3 movement, MoverType type,
                                                   CallbackInfoReturnable<Vec3> cir) {
        // Only movement the player drives is clamped. Pistons, shulkers and shulker boxes can
        // still move the player.
        if (type != MoverType.SELF && type != MoverType.PLAYER) return;
        cir.setReturnValue(IslandEdgeBlock.clamp((Player) (Object) this, cir.getReturnValue()));
    }
}
