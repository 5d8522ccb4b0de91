/** Stand-in for Minecraft's VecDeltaCodec: a base position that small synced deltas are added to. */
package net.minecraft.network.protocol.game;

import net.minecraft.world.phys.Vec3;

public class VecDeltaCodec {
    private Vec3 base = Vec3.ZERO;

    public Vec3 decode(long x, long y, long z) {
        if (x == 0 && y == 0 && z == 0) return base;
        // Adds the delta to the exact base, where Minecraft first rounds the base to 1/4096 steps.
        return new Vec3(base.x + x / 4096.0, base.y + y / 4096.0, base.z + z / 4096.0);
    }

    public void setBase(Vec3 base) { this.base = base; }
}
