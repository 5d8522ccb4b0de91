package dev.alrarex.hyperspace;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class IslandEdgeBlock {
    // keeps walkers from stepping off the edge of a Hyperspace island: a horizontal move is cut
    // when it leaves fewer of the hull's corners over ground than before. ground is looked for
    // up to DEPTH blocks below, MARGIN blocks out from the hull.
    private static final double DEPTH = 64.0;
    private static final double MARGIN = 0.5;

    private static final double AWAY = 1.0;
    // where the player last bumped into an edge, so the sound plays once per bump
    private static Vec3 bumped;

    public static Vec3 clamp(Player player, Vec3 move) {
        // flying and elytra gliding move freely.
        return player.getAbilities().flying || player.isFallFlying() ? move : clamp(player, player, move);
    }

    // body is the entity whose hull is checked; player decides whether the check applies and
    // hears the bump.
    public static Vec3 clamp(Entity body, Player player, Vec3 move) {
        if (!body.level().dimension().equals(Hyperspace.HYPERSPACE) || player.isSpectator()) return move;
        AABB box = body.getBoundingBox();
        double x = move.x, z = move.z;
        // support is only counted when there is a horizontal move to check.
        int grounded = x == 0 && z == 0 ? 0 : support(body, box);
        // x is checked alone first, then z with the allowed x applied, so a walker slides along an
        // edge instead of stopping dead.
        if (x != 0 && worse(body, box.move(x, 0, 0), grounded)) x = 0;
        if (z != 0 && worse(body, box.move(x, 0, z), grounded)) z = 0;
        if (x == move.x && z == move.z) {
            // once the player is more than a block from the last bump, the next one plays the
            // sound again.
            if (player.level().isClientSide() && bumped != null
                    && bumped.distanceToSqr(player.getX(), bumped.y, player.getZ()) > AWAY * AWAY)
                bumped = null;
            return move;
        }
        bump(player);
        return new Vec3(x, move.y, z);
    }

    private static void bump(Player player) {
        // the sound and the bump spot are kept on the client only.
        if (!player.level().isClientSide()) return;
        if (bumped == null) player.playSound(ModSounds.WALL_BUMP, 0.8f, 1f);
        bumped = player.position();
    }

    private static boolean worse(Entity body, AABB destination, int before) {
        int now = support(body, destination);
        // a move keeping all four corners grounded, or losing none, is allowed, so a walker
        // already past an edge can still move back.
        return now < 4 && now < before;
    }

    // how many of the four corners, pushed MARGIN outward, have ground below them.
    private static int support(Entity body, AABB destination) {
        // a hull 0.6 wide probes corners 1.6 apart.
        double x0 = destination.minX - MARGIN, x1 = destination.maxX + MARGIN;
        double z0 = destination.minZ - MARGIN, z1 = destination.maxZ + MARGIN;
        return below(body, destination, x0, z0) + below(body, destination, x0, z1)
                + below(body, destination, x1, z0) + below(body, destination, x1, z1);
    }

    private static int below(Entity body, AABB destination, double x, double z) {
        // a thin column from just under the hull's feet down DEPTH blocks; any collision in it
        // counts as ground.
        AABB probe = new AABB(x - 1e-3, destination.minY - DEPTH, z - 1e-3,
                x + 1e-3, destination.minY - 1e-3, z + 1e-3);
        return body.level().noCollision(body, probe) ? 0 : 1;
    }
}
