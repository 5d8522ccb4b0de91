package dev.alrarex.wormholes.boss.mixin;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.entity.pokeball.EmptyPokeBallEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonServerDelegate;

import dev.alrarex.wormholes.boss.Bosses;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Lets boss logic decide which battle a thrown ball sees for the Pokémon it hits. */
@Mixin(EmptyPokeBallEntity.class)
public abstract class BossBallMixin {

    // The battle looked up on hit comes from Bosses, given the entity, the ball and the real battle.
    @Redirect(
        method = "onHitEntity",
        at = @At(value = "INVOKE", remap = false,
            target = "Lcom/cobblemon/mod/common/entity/pokemon/PokemonServerDelegate;getBattle()Lcom/cobblemon/mod/common/api/battles/model/PokemonBattle;"
        )
    )
    private PokemonBattle hyperspace_wormholes$throwersBattle(PokemonServerDelegate delegate) {
        // The cast through Object lets the mixin reach its target class. The real battle is read
        // here and passed on, and whatever Bosses returns is the battle onHitEntity goes on with.
        return Bosses.ballBattle(delegate.getEntity(), (EmptyPokeBallEntity) (Object) this, delegate.getBattle());
    }
}
