/** Stand-in for Cobblemon's UsersProvider: the entities using a move. */
package com.cobblemon.mod.common.api.moves.animations;

import java.util.List;
import net.minecraft.world.entity.Entity;

public class UsersProvider implements EntityProvider {
    private final List<Entity> entities;

    public UsersProvider(Entity... entities) {
        this.entities = List.of(entities);
    }

    @Override
    public List<Entity> getEntities() { return entities; }
}
