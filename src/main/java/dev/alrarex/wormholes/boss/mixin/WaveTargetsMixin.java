package dev.alrarex.wormholes.boss.mixin;

import com.cobblemon.mod.common.client.battle.SingleActionRequest;
import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleTargetSelection;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.alrarex.wormholes.client.BossClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The aiming screen is sized for the bigger of the two sides. */
@Mixin(value = BattleTargetSelection.class, remap = false)
public abstract class WaveTargetsMixin {

    // The own-side count is raised to the other side's count when that is bigger.
    @ModifyExpressionValue(
        method = "<init>",
        at = @At(value = "INVOKE", target = "Lkotlin/collections/CollectionsKt;count(Ljava/lang/Iterable;)I")
    )
    private int hyperspace_wormholes$biggerSide(int ownSide, @Local(argsOnly = true) SingleActionRequest request) {
        // Other side = all active minus own side; e.g. 2 own of 5 active gives max(2, 3) = 3. This
        // replaces the count result in the constructor.
        return Math.max(ownSide, request.getActivePokemon().getAllActivePokemon().size() - ownSide);
    }

    // In lopsided battles only tiles of standing targets are kept.
    @Inject(method = "<init>", at = @At("TAIL"))
    private void hyperspace_wormholes$dropFainted(CallbackInfo ci) {
        BattleTargetSelection self = (BattleTargetSelection)(Object) this;
        // Outside lopsided battles every tile is kept, fainted targets included.
        if (!BossClient.lopsided(self.getRequest().getActivePokemon())) return;
        // Runs at TAIL, so the list the constructor built is replaced by its filtered copy.
        self.setTargetTiles(
            self.getTargetTiles().stream()
                .filter(tile -> BossClient.standing(tile.getTarget()))
                .toList()
        );
    }
}
