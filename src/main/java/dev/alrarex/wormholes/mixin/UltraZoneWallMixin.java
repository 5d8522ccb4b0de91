package dev.alrarex.wormholes.mixin;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Keeps walled entities inside their zone: a move that starts at an allowed position and would end
 * at a disallowed one is clipped. Upward motion is capped at the zone's ceiling, and each
 * horizontal axis is kept only if moving along it stays allowed, so the entity slides along the
 * boundary. Moves that start outside the allowed space are left alone.
 */
@Mixin(net.minecraft.world.entity.Entity.class)
public abstract class UltraZoneWallMixin {
    /**
     * Runs at RETURN, so the move has already been resolved against blocks and only the zone
     * boundary is applied here.
     */
    @org.spongepowered.asm.mixin.injection.Inject(method = "collide", at = @org.spongepowered.asm.mixin.injection.At("RETURN"), cancellable = true)
    private void hyperspace_wormholes$zoneWall(net.minecraft.world.phys.Vec3 movement, org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<net.minecraft.world.phys.Vec3> cir) {
        net.minecraft.world.entity.Entity self = (net.minecraft.world.entity.Entity) (Object) this;
        dev.alrarex.wormholes.world.Zone zone =
                dev.alrarex.wormholes.ride.UltraZones.of(self.level());
        // Only entities in a zone level that walled() accepts are clipped.
        if (zone == null || !dev.alrarex.wormholes.ride.UltraZones.walled(self)) return;

        net.minecraft.world.phys.Vec3 start = self.position();
        net.minecraft.world.phys.Vec3 move = cir.getReturnValue();
        // Only moves that start in allowed space and would leave it are clipped.
        if (dev.alrarex.wormholes.ride.UltraZones.allows(zone, self, start.x, start.y, start.z)
                && !dev.alrarex.wormholes.ride.UltraZones.allows(zone, self, start.x + move.x, start.y + move.y, start.z + move.z)) {
            // Upward motion stops at the zone's ceiling; downward motion is kept.
            double ceiling = zone.ceiling();
            double dy = move.y;
            if (dy > 0.0) {
                // This caps the rise at the ceiling. For example, start.y 62.5, ceiling 64 and
                // move.y 3 give 1.5. An entity already above the ceiling gets 0 instead of a
                // negative value.
                dy = Math.min(dy, Math.max(0.0, ceiling - start.y));
            }
            double y = start.y + dy;
            // Each horizontal axis is tested on its own at the clipped height, so a blocked axis
            // does not cancel the other one.
            double dx = dev.alrarex.wormholes.ride.UltraZones.allows(zone, self, start.x + move.x, y, start.z)
                    ? move.x : 0.0;
            double dz = dev.alrarex.wormholes.ride.UltraZones.allows(zone, self, start.x, y, start.z + move.z)
                    ? move.z : 0.0;
            // Both axes can pass alone while the diagonal fails, as at a corner. In that case z is
            // dropped and x is kept.
            if (!dev.alrarex.wormholes.ride.UltraZones.allows(zone, self, start.x + dx, y, start.z + dz)) {
                dz = 0.0;
            }
            cir.setReturnValue(new net.minecraft.world.phys.Vec3(dx, dy, dz));
        }
    }
}
