/*
 * Guards both Cobblemon spectate routes with OwnEncounters.mayWatch. The packet handler looks the
 * battle up by the targeted player's id, and spectateBattle looks it up by the target player. When
 * the check fails, the player receives Cobblemon's generic interaction-failed text in yellow, and
 * the spectate call is cancelled before Cobblemon acts on it.
 */
package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.net.messages.server.battle.SpectateBattlePacket;
import com.cobblemon.mod.common.net.serverhandling.battle.SpectateBattleHandler;

import dev.alrarex.wormholes.ride.OwnEncounters;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * remap is off because the handler and its methods are Cobblemon names.
 */
@Mixin(value = SpectateBattleHandler.class, remap = false)
public abstract class OwnSpectateMixin {

    @Inject(method = "handle", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$notTheirs(SpectateBattlePacket packet, MinecraftServer server,
                                                ServerPlayer player, CallbackInfo ci) {
        // The battle found for the targeted id goes straight to mayWatch.
        if (hyperspace_wormholes$refused(BattleRegistry.getBattleByParticipatingPlayerId(packet.getTargetedEntityId()), player)) ci.cancel();
    }

    @Inject(method = "spectateBattle", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$notTheirs(ServerPlayer target, ServerPlayer player, CallbackInfo ci) {
        // Same check for spectating started by naming a target player directly.
        if (hyperspace_wormholes$refused(BattleRegistry.getBattleByParticipatingPlayer(target), player)) ci.cancel();
    }

    /** Tells the player when they may not watch the battle. */
    @Unique
    private static boolean hyperspace_wormholes$refused(PokemonBattle battle, ServerPlayer player) {
        // A true result means refused; the message is sent only on refusal, once per attempt.
        if (OwnEncounters.mayWatch(battle, player)) return false;
        player.sendSystemMessage(Component.translatable("cobblemon.ui.interact.failed")
            .withStyle(ChatFormatting.YELLOW));
        return true;
    }
}
