/** Stand-in for Minecraft's VehicleEntity: boats and minecarts. */
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class VehicleEntity extends Entity {
    /**
     * None of the real vehicle's damage and breaking logic is present here.
     */
    protected VehicleEntity(EntityType<?> type, Level level) { super(type, level); }
}
