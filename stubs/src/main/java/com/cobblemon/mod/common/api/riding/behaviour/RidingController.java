/** Stand-in for Cobblemon's RidingController: switches a ridden Pokémon between land, liquid and air. */
package com.cobblemon.mod.common.api.riding.behaviour;

import com.cobblemon.mod.common.api.riding.RidingStyle;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import net.minecraft.world.entity.LivingEntity;

public class RidingController {
    private final PokemonEntity entity;
    private ActiveRidingContext context;

    public RidingController(PokemonEntity entity) {
        this.entity = entity;
    }

    public PokemonEntity getEntity() {
        return entity;
    }

    public ActiveRidingContext getContext() {
        return context;
    }

    public void tick(LivingEntity driver) {
        if (driver == null) {
            context = null;
            return;
        }
        RidingStyle next = checkForNewTransition(driver);
        if (next != null) context = new ActiveRidingContext(next);
    }

    private RidingStyle checkForNewTransition(LivingEntity driver) {
        var behaviours = entity.getPokemon().getRiding().getBehaviours();
        if (entity.isInWater() && behaviours.containsKey(RidingStyle.LIQUID)) return context != null && context.getStyle() == RidingStyle.LIQUID ? null : RidingStyle.LIQUID;
        if (context == null) return entity.onGround() || !canTransitionToAir(driver) ? RidingStyle.LAND : RidingStyle.AIR;
        if (context.getStyle() == RidingStyle.LAND && !entity.onGround() && canTransitionToAir(driver)) return RidingStyle.AIR;
        if (context.getStyle() == RidingStyle.AIR && entity.onGround()) return RidingStyle.LAND;
        return null;
    }

    private boolean canTransitionToAir(LivingEntity driver) {
        return entity.getPokemon().getRiding().getBehaviours().containsKey(RidingStyle.AIR);
    }
}
