/** Stand-in for Minecraft's LookControl: where a mob wants to look. */
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob mob;
    /**
     * The wanted point is only stored; nothing in this stub turns the head, which the real control
     * does each tick.
     */
    private Vec3 wanted;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Entity entity) { wanted = entity.getEyePosition(); }
    public void setLookAt(Vec3 at) { wanted = at; }
    public Vec3 getWanted() { return wanted; }
}
