package dev.alrarex.wormholes.boss.mixin;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.net.NetworkPacket;

import dev.alrarex.wormholes.boss.Bosses;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands every sided battle update to the boss logic before it is sent, so boss health
 * changes can follow it.
 */
@Mixin(value = PokemonBattle.class, remap = false)
public abstract class BossHealthTimingMixin {

    @Inject(method = "sendSidedUpdate", at = @At("HEAD"))
    private void hyperspace_wormholes$bossHealthShown(
        BattleActor source, NetworkPacket<?> allySidePacket, NetworkPacket<?> opponentSidePacket,
        boolean spectatorsAsAlly, CallbackInfo ci
    ) {
        // Runs at HEAD, so Bosses sees the source and both side packets before they go out. This
        // injection cannot cancel, so the update is still sent afterwards.
        Bosses.healthChange((PokemonBattle)(Object) this, source, allySidePacket, opponentSidePacket);
    }
}
