package dev.alrarex.wormholes.ride;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.world.Zone;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Keeps players in the Ultra Megalopolis (and whatever they ride) out of the open arena
 * below each zone's spot, putting them back where they last stood outside it. Spectators,
 * creative players and players in the Necrozma scene are left alone.
 */
public final class MegaloKeepOut {
    /** The arena radius interior. */
    private static final double RADIUS = 12.5;

    // Y-range of the open arena, measured downwards from the spot.
    /** How far below the spot the arena's floor lies. */
    private static final double FLOOR = 11.25;
    /** How far below the spot the arena's top lies. */
    private static final double UNDERSIDE = 3.0;

    /** Where each player last stood outside the arena, to put them back there. */
    private static final Map<UUID, UltraZones.Stood> LAST_OUTSIDE = new HashMap<>();

    private MegaloKeepOut() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick(event.getServer()));
    }

    /** Whether a point sits inside the open arena. */
    public static boolean inside(Zone zone, Vec3 pos) {
        // Only the zone spot nearest in x/z is tested; no spot there means no arena.
        BlockPos spot = zone.near(pos.x, pos.z).spot();
        if (spot == null) {
            return false;
        }
        // A vertical band below the spot. Example: a spot at y = 100 covers 88.75 to 97.0
        // inclusive.
        if (pos.y < spot.getY() - FLOOR || pos.y > spot.getY() - UNDERSIDE) {
            return false;
        }
        // Distance is taken from the spot block's centre and the radius test is strict. Example:
        // dx = 12, dz = 3 gives 153 < 156.25, so that point is inside.
        double dx = pos.x - (spot.getX() + 0.5);
        double dz = pos.z - (spot.getZ() + 0.5);
        return dx * dx + dz * dz < RADIUS * RADIUS;
    }

    private static void tick(MinecraftServer server) {
        ServerLevel level = server.getLevel(Wormholes.ULTRA_MEGALOPOLIS);
        if (level == null || level.players().isEmpty()) {
            return;
        }
        Zone zone = UltraZones.of(level);
        if (zone == null) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || player.isCreative()) {
                // Forgotten so that a stale position is never used once the player leaves
                // spectator or creative.
                LAST_OUTSIDE.remove(player.getUUID());
                continue;
            }
            // Players in the scene are neither put back nor have their last outside position
            // updated.
            if (NecrozmaFight.inScene(player)) {
                continue;
            }
            Entity body = player.getRootVehicle();
            Vec3 pos = body.position();
            // Both the root vehicle and the player are tested, since either one alone may be
            // inside the arena.
            if (inside(zone, pos) || inside(zone, player.position())) {
                // The stored position can be null if this player was never seen outside; it is
                // passed on as is.
                UltraZones.putBack(level, player, body, zone, LAST_OUTSIDE.get(player.getUUID()));
            } else {
                LAST_OUTSIDE.put(player.getUUID(), new UltraZones.Stood(level.dimension(), pos));
            }
        }
    }

}
