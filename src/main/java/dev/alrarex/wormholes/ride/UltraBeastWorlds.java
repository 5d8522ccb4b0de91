package dev.alrarex.wormholes.ride;

import dev.alrarex.wormholes.Wormholes;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The Ultra Beasts' home dimensions: which beast lives where, and a way home kept open for
 * players in them.
 */
public final class UltraBeastWorlds {

    /** Ultra Beast species and their home dimensions. */
    public static final Map<String, ResourceKey<Level>> HOMES = Map.ofEntries(
            Map.entry("nihilego", Wormholes.ULTRA_DEEP_SEA),
            Map.entry("buzzwole", Wormholes.ULTRA_JUNGLE),
            Map.entry("xurkitree", Wormholes.ULTRA_PLANT),
            Map.entry("pheromosa", Wormholes.ULTRA_DESERT),
            Map.entry("celesteela", Wormholes.ULTRA_CRATER),
            Map.entry("necrozma", Wormholes.ULTRA_MEGALOPOLIS),
            Map.entry("guzzlord", Wormholes.ULTRA_RUIN),
            Map.entry("kartana", Wormholes.ULTRA_FOREST)
    );

    /** Species whose homes are in the wilds dimensions. */
    public static final Map<String, ResourceKey<Level>> WILDS_HOMES = Map.of(
            "stakataka", Wormholes.WILDS_CRAG,
            "blacephalon", Wormholes.WILDS_CAVE,
            "poipole", Wormholes.WILDS_WATER,
            "naganadel", Wormholes.WILDS_CLIFF);

    private UltraBeastWorlds() {}

    public static void register() {
        // This runs on every server tick. tick() keeps only every 40th.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick(event.getServer()));

        // Entities from the rctmod namespace are removed from Ultra dimensions.
        Wormholes.onEntityLoad((entity, level) -> {
            // This applies to all Ultra dimensions, not only the beasts' homes.
            if (UltraDimensions.isUltra(level)
                    && BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace().equals("rctmod")) {
                entity.discard();
            }
        });
    }

    public static boolean isHome(Level level) {
        // Only HOMES counts here. The wilds dimensions are not homes for this check or for tick().
        return HOMES.containsValue(level.dimension());
    }

    /** The beast whose home this is, or null if it is none of theirs. */
    @Nullable
    public static String beastOf(ResourceKey<Level> home) {
        for (var entry : HOMES.entrySet()) {
            // Compared by identity, since vanilla interns ResourceKey instances. Each dimension
            // appears once, so iteration order doesn't matter.
            if (entry.getValue() == home) return entry.getKey();
        }
        return null;
    }

    /** The home of the species named in Cobblemon properties, if it has one. */
    @Nullable
    public static ResourceKey<Level> homeOf(@Nullable String properties) {
        if (properties == null) return null;
        for (var homes : List.of(HOMES, WILDS_HOMES)) {
            for (var home : homes.entrySet()) {
                // The trailing space makes the name match exactly: "species=cobblemon:poipole "
                // doesn't match "poipoles". Properties that end right after the name don't match.
                if (properties.startsWith("species=cobblemon:" + home.getKey() + " ")) return home.getValue();
            }
        }
        return null;
    }

    /** Every 40 ticks, opens a way home beside the first player in a home that has none open. */
    private static void tick(MinecraftServer server) {
        // At 20 ticks a second, this is every 2 seconds.
        if (server.getTickCount() % 40 != 0) return;
        for (ResourceKey<Level> key : HOMES.values()) {
            ServerLevel level = server.getLevel(key);
            // At most one open way home per dimension, however many players are in it.
            if (level == null || level.players().isEmpty() || WaysHome.hasOpenUntilEmpty(level)) continue;
            ServerPlayer rider = level.players().getFirst();
            // Only the first player is considered. If they are dead or riding, the dimension waits
            // for the next round.
            if (!rider.isAlive() || UltraWarpRide.isRiding(rider)) continue;
            HomePoint home = rider.getExistingDataOrNull(Wormholes.ULTRA_HOME);
            // Players with no saved home are sent to world spawn.
            WormholeDestinations.openWayHomeBeside(rider, home != null ? home : HomePoint.worldSpawn(server));
        }
    }

}
