/** Stand-in for Cobblemon's PokemonBattleActor: a wild Pokémon fighting on its own, choosing with an AI. */
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.FleeableBattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import kotlin.Pair;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class PokemonBattleActor extends BattleActor implements EntityBackedBattleActor<PokemonEntity>, FleeableBattleActor {
    private final BattlePokemon pokemon;
    private final float fleeDistance;
    private final BattleAI battleAI;

    public PokemonBattleActor(UUID uuid, BattlePokemon pokemon, float fleeDistance, BattleAI battleAI) {
        super(uuid, new ArrayList<>(List.of(pokemon)));
        this.pokemon = pokemon;
        this.fleeDistance = fleeDistance;
        this.battleAI = battleAI;
    }

    public BattlePokemon getPokemon() { return pokemon; }

    @Override
    public ActorType getType() { return ActorType.WILD; }

    @Override
    public PokemonEntity getEntity() { return pokemon.getEntity(); }

    @Override
    public float getFleeDistance() { return fleeDistance; }

    @Override
    public MutableComponent getName() {
        return Component.literal(pokemon.getEffectedPokemon().getSpecies().getName());
    }

    @Override
    public Pair<ServerLevel, Vec3> getWorldAndPosition() {
        PokemonEntity entity = getEntity();
        return entity == null ? null : new Pair<>((ServerLevel) entity.level(), entity.position());
    }

    @Override
    public void onChoiceRequested() {
        setActionResponses(getRequest().iterate(getActivePokemon(),
            (active, moveset, forced) -> battleAI.choose(active, getBattle(), getSide(), moveset, forced)));
    }
}
