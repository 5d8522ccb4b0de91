/** Stand-in for Minecraft's Projectile: a thrown or shot entity that keeps its owner. */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity implements TraceableEntity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    @Override public Entity getOwner() { return owner; }
    public void setOwner(Entity owner) { this.owner = owner; }
}
