package dev.alrarex.wormholes.boss.mixin;

import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Target tiles of wild Pokémon show the Pokémon's own name. */
@Mixin(targets = "com.cobblemon.mod.common.client.gui.battle.subscreen.BattleTargetSelection$TargetTile", remap = false)
public abstract class WaveTileNameMixin {

    /**
     * The active Pokémon this tile aims at.
     */
    @Shadow @Final private ActiveClientBattlePokemon target;

    // For wild actors the tile shows the Pokémon's display name instead of the
    // actor's; other actors keep their own name.
    @ModifyExpressionValue(method = "render", at = @At(value = "INVOKE", target = "Lcom/cobblemon/mod/common/client/battle/ClientBattleActor;getDisplayName"))
    private MutableComponent hyperspace_wormholes$ownName(MutableComponent actorName) {
        ClientBattlePokemon pokemon = target.getBattlePokemon();
        // A tile whose target has no battle Pokémon keeps the actor name even when the actor is
        // wild. Only the name drawn in render changes.
        return pokemon != null && target.getActor().getType() == ActorType.WILD
            ? pokemon.getDisplayName()
            : actorName;
    }
}
