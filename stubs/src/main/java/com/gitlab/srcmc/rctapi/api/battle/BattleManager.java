/** Stand-in for the RCT API's BattleManager: starts Cobblemon battles between registered trainers and posts BATTLE_ENDED when one ends. */
package com.gitlab.srcmc.rctapi.api.battle;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.ai.StrongBattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.gitlab.srcmc.rctapi.api.events.EventContext;
import com.gitlab.srcmc.rctapi.api.events.Events;
import com.gitlab.srcmc.rctapi.api.models.PokemonModel;
import com.gitlab.srcmc.rctapi.api.trainer.Trainer;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

public class BattleManager {
    private final EventContext events;

    public BattleManager(EventContext events) {
        this.events = events;
    }

    public UUID startBattle(List<Trainer> trainers1, List<Trainer> trainers2, BattleFormat format, BattleRules rules) {
        BattleSide side1 = new BattleSide(actors(trainers1)), side2 = new BattleSide(actors(trainers2));
        BattleStartResult result = BattleRegistry.startBattle(format.getCobblemonFormat(), side1, side2, false);
        if (!(result instanceof SuccessfulBattleStart started)) throw new IllegalStateException("The battle couldn't start");
        started.getBattle().getOnEndHandlers().add(battle -> events.post(Events.BATTLE_ENDED, new BattleState(battle,
            standing(battle.getSide2()) ? standing(battle.getSide1()) ? List.of() : trainers2 : trainers1)));
        return started.getBattle().getBattleId();
    }

    private static boolean standing(BattleSide side) {
        for (BattleActor actor : side.getActors()) {
            for (BattlePokemon pokemon : actor.getPokemonList()) if (pokemon.getHealth() > 0) return true;
        }
        return false;
    }

    private static BattleActor[] actors(List<Trainer> trainers) {
        List<BattleActor> actors = new ArrayList<>();
        for (Trainer trainer : trainers) {
            if (trainer instanceof TrainerPlayer player) {
                actors.add(new PlayerBattleActor(player.getPlayer().getUUID(),
                    new ArrayList<>(PlayerExtensionsKt.party(player.getPlayer()).toBattleTeam(false, false, null))));
            } else if (trainer instanceof TrainerNPC npc) {
                actors.add(new NPCActor(npc));
            }
        }
        return actors.toArray(new BattleActor[0]);
    }

    private static final class NPCActor extends BattleActor implements EntityBackedBattleActor<LivingEntity> {
        private final TrainerNPC npc;
        private final StrongBattleAI ai = new StrongBattleAI(5);

        NPCActor(TrainerNPC npc) {
            super(UUID.randomUUID(), team(npc));
            this.npc = npc;
        }

        private static List<BattlePokemon> team(TrainerNPC npc) {
            List<BattlePokemon> team = new ArrayList<>();
            for (PokemonModel model : npc.getModel().getTeam()) {
                Pokemon pokemon = PokemonProperties.Companion.parse(model.getSpecies() + " level=" + model.getLevel()).create();
                team.add(new BattlePokemon(pokemon, pokemon, new ArrayList<>(), new ArrayList<>()));
            }
            return team;
        }

        @Override
        public ActorType getType() { return ActorType.NPC; }

        @Override
        public MutableComponent getName() { return npc.getModel().getName().getComponent(); }

        @Override
        public LivingEntity getEntity() { return npc.getEntity(); }

        @Override
        public void onChoiceRequested() {
            setActionResponses(getRequest().iterate(getActivePokemon(),
                (active, moveset, forced) -> ai.choose(active, getBattle(), getSide(), moveset, forced)));
        }
    }
}
