/** Stand-in for Cobblemon's EntityProvider: a source of entities an action effect acts on. */
package com.cobblemon.mod.common.api.moves.animations;

import java.util.List;
import net.minecraft.world.entity.Entity;

public interface EntityProvider {
    List<Entity> getEntities();
}
