/** Stand-in for Cobblemon's FloatingState: a posable state with no entity, as used for GUI models. */
package com.cobblemon.mod.common.client.render.models.blockbench;

import net.minecraft.world.entity.Entity;

public class FloatingState extends PosableState {
    @Override
    public Entity getEntity() { return null; }
}
