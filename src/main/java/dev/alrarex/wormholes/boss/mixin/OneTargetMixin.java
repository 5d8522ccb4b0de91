/*
 * Intercepts switches to the target picker. When BossClient.nothingToPick says the picker offers
 * no real choice, the picker is never shown and the move is submitted at once with
 * BossClient.onlyTarget as its target, keeping the picker's request, move id and gimmick.
 */
package dev.alrarex.wormholes.boss.mixin;

import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleActionSelection;
import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleTargetSelection;

import dev.alrarex.wormholes.client.BossClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A move with only one thing it can strike asks no one where to aim it. */
@Mixin(value = BattleGUI.class, remap = false)
public abstract class OneTargetMixin {

    @Inject(method = "changeActionSelection", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$skipPicker(BattleActionSelection selection, CallbackInfo ci) {
        // Any other selection screen changes as usual.
        if (!(selection instanceof BattleTargetSelection picker)) return;
        if (!BossClient.nothingToPick(picker)) return;
        // Cancelling first keeps the picker from opening; selectAction then answers the picker's
        // request directly.
        ci.cancel();
        ((BattleGUI)(Object) this).selectAction(
            picker.getRequest(),
            new MoveActionResponse(
                picker.getMove().getId(),
                BossClient.onlyTarget(picker),
                picker.getGimmickID()
            )
        );
    }
}
