/** Stand-in for Cobblemon's ChallengeHandler: a player's battle challenge against a wild Pokémon in reach starts a battle. */
package com.cobblemon.mod.common.net.serverhandling;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.battles.BattleBuilder;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.net.messages.server.BattleChallengePacket;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ChallengeHandler {
    public static final ChallengeHandler INSTANCE = new ChallengeHandler();

    private ChallengeHandler() {}

    public void handle(BattleChallengePacket packet, MinecraftServer server, ServerPlayer player) {
        // This stub acts only on an unowned PokemonEntity within reach, so a challenge aimed at a
        // player does nothing. Cobblemon's handler also sends challenges between players.
        if (player.level().getEntity(packet.getTargetedEntityId()) instanceof PokemonEntity pokemon
                && pokemon.getOwnerUUID() == null && PlayerExtensionsKt.canInteractWith(player, pokemon, 10f)) {
            BattleBuilder.INSTANCE.pve(player, pokemon, packet.getSelectedPokemonId(), packet.getBattleFormat(), false, false,
                Cobblemon.INSTANCE.getConfig().getDefaultFleeDistance(), PlayerExtensionsKt.party(player));
        }
    }
}
