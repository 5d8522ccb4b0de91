/** Stand-in for Cobblemon's Despawner: decides when a spawned entity leaves. */
package com.cobblemon.mod.common.api.entity;

import net.minecraft.world.entity.Entity;

public interface Despawner<T extends Entity> {
    void beginTracking(T entity);

    boolean shouldDespawn(T entity);
}
