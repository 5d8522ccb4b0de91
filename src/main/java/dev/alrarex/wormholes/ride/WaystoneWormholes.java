package dev.alrarex.wormholes.ride;

import dev.alrarex.wormholes.compat.WaystoneLinks;
import dev.alrarex.wormholes.lodestone.Lodestones;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Wormholes to the player's activated waystones ({@link WaystoneLinks}) and lodestone
 * destinations ({@link Lodestones}), laid out along the tunnel by distance.
 */
public final class WaystoneWormholes {

    private WaystoneWormholes() {
    }

    /** No waystone wormhole sits nearer than this. */
    private static final double FIRST = 150;
    /** Minimum distance between consecutive waystone wormholes. */
    private static final double MIN_GAP = 60;

    private static final float LATERAL_SPREAD = 11f;

    /** The player's activated waystones, followed by their lodestone destinations. */
    public static List<WaystoneLinks.Target> destinations(ServerPlayer player) {
        // Copied, so adding lodestones never changes the list returned for waystones.
        List<WaystoneLinks.Target> targets = new ArrayList<>(WaystoneLinks.activated(player));
        targets.addAll(Lodestones.destinations(player));
        return targets;
    }

    /** Where a target lands — waystones carry an id, lodestone targets do not. */
    public static Optional<WaystoneLinks.Landing> landing(MinecraftServer server, WaystoneLinks.Target target) {
        // A null id marks a lodestone target.
        return target.id() != null
                ? WaystoneLinks.landing(server, target)
                : Lodestones.landing(server, target);
    }

    private static double distance(WaystoneLinks.Target target, Vec3 from) {
        // Measures from the block's centre. Height is ignored.
        double dx = target.pos().getX() + 0.5 - from.x;
        double dz = target.pos().getZ() + 0.5 - from.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Nearest first, by horizontal distance from {@code from}. */
    public static List<WaystoneLinks.Target> sortByDistance(List<WaystoneLinks.Target> targets, Vec3 from) {
        // The stream sort is stable, so equal distances keep their input order.
        return targets.stream().sorted(Comparator.comparingDouble(t -> distance(t, from))).toList();
    }

    /** Lays the targets out along the leg in list order. Each sits at its horizontal distance, but
     *  no nearer than {@link #FIRST} and at least {@link #MIN_GAP} past the one before it. */
    public static List<WarpTunnel.Wormhole> layout(long seed, List<WaystoneLinks.Target> targets, Vec3 from) {
        List<WarpTunnel.Wormhole> wormholes = new ArrayList<>();
        // Negative infinity means MIN_GAP never pushes the first target.
        double last = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < targets.size(); i++) {
            var target = targets.get(i);
            // For example, distances 100, 180 and 500 land at 150, 210 and 500. A nearer target
            // after a farther one still lands 60 past it.
            double at = Math.max(Math.max(FIRST, distance(target, from)), last + MIN_GAP);
            last = at;

            // Seeded by list position, so the same order gives the same offsets. Reordering the
            // targets moves them.
            Random random = new Random(seed ^ i * -7046029254386353131L);
            double direction = random.nextDouble() * Math.PI * 2;
            // The square root spreads offsets evenly over the disc.
            double offset = Math.sqrt(random.nextDouble()) * LATERAL_SPREAD;

            WormholeType type;
            int rings;
            // Nether targets are red, End targets white, any other dimension blue. All carry no
            // rings.
            if (target.dimension() == Level.NETHER) {
                type = WormholeType.RED;
                rings = 0;
            } else if (target.dimension() == Level.END) {
                type = WormholeType.WHITE;
                rings = 0;
            } else {
                type = WormholeType.BLUE;
                rings = 0;
            }

            // The index is the target's position in targets, not a tunnel wormhole index.
            wormholes.add(new WarpTunnel.Wormhole(i, at,
                    (float) (Math.cos(direction) * offset), (float) (Math.sin(direction) * offset),
                    rings, type));
        }
        return wormholes;
    }
}
