/** Stand-in for Cobblemon's PlayerBattleActor: a player and their team in a battle. */
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class PlayerBattleActor extends BattleActor implements EntityBackedBattleActor<ServerPlayer> {
    private ResourceLocation battleTheme;

    public PlayerBattleActor(UUID uuid, List<BattlePokemon> pokemonList) {
        super(uuid, pokemonList);
    }

    @Override
    public ActorType getType() { return ActorType.PLAYER; }

    @Override
    public ServerPlayer getEntity() { return player(getUuid()); }

    @Override
    public MutableComponent getName() {
        ServerPlayer player = getEntity();
        return player != null ? player.getName().copy() : Component.literal(getUuid().toString());
    }

    @Override
    public List<UUID> getPlayerUUIDs() { return List.of(getUuid()); }

    @Override
    public void sendMessage(Component component) {
        ServerPlayer player = getEntity();
        if (player != null) player.sendSystemMessage(component);
    }

    public ResourceLocation getBattleTheme() { return battleTheme; }
    public void setBattleTheme(ResourceLocation battleTheme) { this.battleTheme = battleTheme; }
}
