/** Stand-in for Cobblemon's TargetsProvider: the entities a move is aimed at. */
package com.cobblemon.mod.common.api.moves.animations;

import java.util.List;
import net.minecraft.world.entity.Entity;

public class TargetsProvider implements EntityProvider {
    private final List<Entity> entities;

    public TargetsProvider(Entity... entities) {
        this.entities = List.of(entities);
    }

    @Override
    public List<Entity> getEntities() { return entities; }
}
