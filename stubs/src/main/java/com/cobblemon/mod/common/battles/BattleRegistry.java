/** Stand-in for Cobblemon's BattleRegistry: starts, records, finds and closes battles (Showdown is not run). */
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import net.minecraft.server.level.ServerPlayer;

public final class BattleRegistry {
    public static final BattleRegistry INSTANCE = new BattleRegistry();
    private static final Map<UUID, PokemonBattle> battles = new ConcurrentHashMap<>();
    private static final Map<UUID, PokemonBattle> byPlayer = new ConcurrentHashMap<>();

    private BattleRegistry() {}

    public static BattleStartResult startBattle(BattleFormat format, BattleSide side1, BattleSide side2, boolean silent) {
        List<BattleActor> actors = new ArrayList<>(List.of(side1.getActors()));
        actors.addAll(List.of(side2.getActors()));
        for (BattleActor actor : actors) {
            for (UUID player : actor.getPlayerUUIDs()) if (byPlayer.containsKey(player)) return new ErroredBattleStart();
        }
        PokemonBattle battle = new PokemonBattle(format, side1, side2);
        int slots = format.getBattleType().getSlotsPerActor();
        for (int s = 0; s < 2; s++) {
            BattleActor[] side = s == 0 ? side1.getActors() : side2.getActors();
            for (int i = 0; i < side.length; i++) {
                BattleActor actor = side[i];
                actor.setShowdownId("p" + (s + 1 + 2 * i));
                List<BattlePokemon> able = actor.getPokemonList().stream().filter(p -> p.getHealth() > 0).toList();
                for (int slot = 0; slot < slots; slot++) {
                    actor.getActivePokemon().add(new ActiveBattlePokemon(actor, slot < able.size() ? able.get(slot) : null));
                }
            }
        }
        BattleStartedEvent.Pre pre = new BattleStartedEvent.Pre(battle);
        CobblemonEvents.BATTLE_STARTED_PRE.post(pre);
        if (pre.isCanceled()) return new ErroredBattleStart();
        battles.put(battle.getBattleId(), battle);
        for (UUID player : battle.getPlayerUUIDs()) byPlayer.put(player, battle);
        for (BattleActor actor : actors) {
            for (BattlePokemon pokemon : actor.getPokemonList()) if (pokemon.getEntity() != null) pokemon.getEntity().setBattleId(battle.getBattleId());
        }
        battle.setStarted(true);
        battle.setTurn(1);
        CobblemonEvents.BATTLE_STARTED_POST.post(new BattleStartedEvent.Post(battle));
        return new SuccessfulBattleStart(battle);
    }

    public static PokemonBattle getBattle(UUID id) {
        return battles.get(id);
    }

    public static PokemonBattle getBattleByParticipatingPlayer(ServerPlayer player) {
        return getBattleByParticipatingPlayerId(player.getUUID());
    }

    public static PokemonBattle getBattleByParticipatingPlayerId(UUID playerId) {
        return byPlayer.get(playerId);
    }

    public static void closeBattle(PokemonBattle battle) {
        battles.remove(battle.getBattleId());
        byPlayer.values().removeIf(b -> b == battle);
        for (BattleActor actor : battle.getActors()) {
            for (BattlePokemon pokemon : actor.getPokemonList()) {
                if (pokemon.getEntity() != null && battle.getBattleId().equals(pokemon.getEntity().getBattleId())) pokemon.getEntity().setBattleId(null);
            }
        }
    }

    /**
     * Unlike Cobblemon, whose packTeam writes Showdown's packed-team format (UUID as nickname,
     * then species, item, ability, moves, nature, EVs, gender, IVs, shiny flag, level and more),
     * this stub writes only the UUID, the species name, the level and the comma-joined move names,
     * split by "|", with Pokémon joined by "]".
     */
    public String packTeam(List<BattlePokemon> team) {
        return team.stream().map(p -> {
            Pokemon pokemon = p.getEffectedPokemon();
            String moves = pokemon.getMoveSet().getMoves().stream().map(Move::getName).collect(Collectors.joining(","));
            return p.getUuid() + "|" + pokemon.getSpecies().getName() + "|" + pokemon.getLevel() + "|" + moves;
        }).collect(Collectors.joining("]"));
    }
}
