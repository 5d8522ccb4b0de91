/** Stand-in for Cobblemon's SpectateBattleHandler: adds a player as a spectator of another player's battle. */
package com.cobblemon.mod.common.net.serverhandling.battle;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.net.messages.server.battle.SpectateBattlePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class SpectateBattleHandler {
    public static final SpectateBattleHandler INSTANCE = new SpectateBattleHandler();

    private SpectateBattleHandler() {}

    public void handle(SpectateBattlePacket packet, MinecraftServer server, ServerPlayer player) {
        ServerPlayer target = server.getPlayerList().getPlayer(packet.getTargetedEntityId());
        if (target != null) spectateBattle(target, player);
    }

    public void spectateBattle(ServerPlayer target, ServerPlayer player) {
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(target);
        // This stub only adds the spectator's UUID. Cobblemon's handler also sends the spectator
        // the battle's state so its client can show it.
        if (battle != null) battle.getSpectators().add(player.getUUID());
    }
}
