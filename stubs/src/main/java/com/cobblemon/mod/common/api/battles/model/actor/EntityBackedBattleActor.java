/** Stand-in for Cobblemon's EntityBackedBattleActor: an actor standing for an entity in the world. */
package com.cobblemon.mod.common.api.battles.model.actor;

import net.minecraft.world.entity.LivingEntity;

public interface EntityBackedBattleActor<T extends LivingEntity> {
    T getEntity();
}
