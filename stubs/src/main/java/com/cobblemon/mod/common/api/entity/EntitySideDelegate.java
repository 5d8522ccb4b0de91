/** Stand-in for Cobblemon's EntitySideDelegate: the client- or server-side helper of an entity. */
package com.cobblemon.mod.common.api.entity;

import net.minecraft.world.entity.Entity;

public interface EntitySideDelegate<T extends Entity> {
    default void initialize(T entity) {
    }

    default void tick(T entity) {
    }
}
