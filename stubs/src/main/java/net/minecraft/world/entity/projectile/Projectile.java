/** Stand-in for Minecraft's Projectile: a thrown or shot entity that keeps its owner. */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public abstract class Projectile extends Entity implements TraceableEntity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    @Override public Entity getOwner() { return owner; }
    public void setOwner(Entity owner) { this.owner = owner; }

    // Whether the projectile may hit target: it must be hittable, and not ride with the owner.
    protected boolean canHitEntity(Entity target) {
        if (!target.canBeHitByProjectile()) return false;
        Entity owner = getOwner();
        // This stub lacks the left-owner check, whereas the real projectile may hit the owner's
        // mount once it is clear of the owner.
        return owner == null || owner.getRootVehicle() != target.getRootVehicle();
    }

    // The projectile hit something: an entity hit goes to onHitEntity, a block hit to onHitBlock, a miss nowhere.
    protected void onHit(HitResult result) {
        HitResult.Type type = result.getType();
        if (type == HitResult.Type.ENTITY) onHitEntity((EntityHitResult) result);
        else if (type == HitResult.Type.BLOCK) onHitBlock((BlockHitResult) result);
    }

    protected void onHitEntity(EntityHitResult result) {}
    protected void onHitBlock(BlockHitResult result) {}
}
