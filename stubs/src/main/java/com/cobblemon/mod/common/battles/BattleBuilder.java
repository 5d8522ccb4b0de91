/** Stand-in for Cobblemon's BattleBuilder: builds the actors of a battle and starts it in the registry. */
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.storage.party.PartyStore;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.ai.StrongBattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public final class BattleBuilder {
    public static final BattleBuilder INSTANCE = new BattleBuilder();

    private BattleBuilder() {}

    public BattleStartResult pve(ServerPlayer player, PokemonEntity pokemonEntity, UUID leadingPokemon, BattleFormat battleFormat,
                                 boolean cloneParties, boolean healFirst, float fleeDistance, PartyStore party) {
        // Unlike Cobblemon's pve, this stub makes none of the start checks (an empty team, or the
        // player or wild Pokémon already in battle) that return an errored start there.
        PlayerBattleActor playerActor = new PlayerBattleActor(player.getUUID(), new ArrayList<>(party.toBattleTeam(cloneParties, healFirst, leadingPokemon)));
        Pokemon wild = pokemonEntity.getPokemon();
        PokemonBattleActor wildActor = new PokemonBattleActor(wild.getUuid(),
            new BattlePokemon(wild, wild, new ArrayList<>(), new ArrayList<>()), fleeDistance, new StrongBattleAI(5));
        BattleStartResult result = BattleRegistry.startBattle(battleFormat, new BattleSide(playerActor), new BattleSide(wildActor), false);
        if (result instanceof SuccessfulBattleStart started) pokemonEntity.setBattleId(started.getBattle().getBattleId());
        return result;
    }
}
