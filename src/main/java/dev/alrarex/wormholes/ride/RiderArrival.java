/*
 * Tracks players emerging from a wormhole on a mount, keyed by player UUID in the static ACTIVE
 * map. start records a Rider, puts holds on the player, passengers and mount through
 * UltraWarpRules, and sends one RiderEmergePayload to nearby players, the rider and the
 * passengers. Each tick call ages every Rider, re-creates a lost mount, re-seats passengers and
 * resends passenger data, then ends riders that are removed, change level or time out. Every
 * ending path goes through release, which drops the holds and then either keeps an airborne rider
 * seated under a timed Guard or recalls the mount.
 */
package dev.alrarex.wormholes.ride;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import dev.alrarex.wormholes.network.RiderEmergePayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Emerging rider: one payload to nearby viewers; the server holds rider, passengers and mount until done. */
public final class RiderArrival {
    private static final int EMERGE_TICKS = 80; // 4 seconds
    private static final int SETTLE_TICKS = 15;
    /**
     * Full emerge-plus-settle length: 80 + 15 = 95 ticks.
     */
    static final int TICKS = EMERGE_TICKS + SETTLE_TICKS;
    public static final float EXIT_PITCH = 8.0f;
    /**
     * Server-side cap of 95 + 500 = 595 ticks, after which tick ends the arrival if onDone has
     * not.
     */
    private static final int TIMEOUT_TICKS = TICKS + 20 * 25;
    /**
     * Compared as a squared distance: 128 * 128 = 16384.
     */
    private static final double VIEW_RANGE = 128.0;
    /**
     * Counted against the static ticks counter, not against a Rider's age.
     */
    private static final int GUARD_TICKS = 100;

    /**
     * Snapshot taken at start; the Pokemon and yaw are kept so tick can rebuild the mount at the
     * landing point if the mount entity goes away.
     */
    private static final class Rider {
        final ServerLevel level; final ServerPlayer player;
        final List<ServerPlayer> passengers;
        @Nullable PokemonEntity mount; @Nullable final Pokemon pokemon; final Vec3 landing;
        final float yaw; final boolean airborne; int age;
        Rider(ServerPlayer player, List<ServerPlayer> passengers, @Nullable PokemonEntity mount,
                Vec3 landing, boolean airborne) {
            this.level = player.serverLevel(); this.player = player; this.passengers = List.copyOf(passengers);
            // With no mount, pokemon stays null and tick never tries to remount.
            this.mount = mount; this.pokemon = mount != null ? mount.getPokemon() : null;
            this.landing = landing; this.yaw = player.getYRot(); this.airborne = airborne;
        }
    }

    /** Keeps an airborne rider seated on their mount for a short while after arrival;
     * sneaking, death, removal or a level change ends it. */
    private record Guard(ServerPlayer player, PokemonEntity mount, int until) {}
    private static final Map<UUID, Rider> ACTIVE = new HashMap<>();
    private static final List<Guard> GUARDS = new ArrayList<>();
    /**
     * Shared clock for Guard.until, advanced once per tick call.
     */
    private static int ticks;
    private RiderArrival() {}

    static void start(ServerPlayer player, List<ServerPlayer> passengers,
            @Nullable PokemonEntity mount, Vec3 mouth, Vec3 landing, boolean airborne) {
        // A second start for the same player first ends the earlier arrival without animation, so
        // its holds and mount are cleared before new ones are taken.
        Rider previous = ACTIVE.remove(player.getUUID());
        if (previous != null) release(previous, false);
        Rider rider = new Rider(player, passengers, mount, landing, airborne);
        ACTIVE.put(player.getUUID(), rider);
        UltraWarpRules.hold(player);
        rider.passengers.forEach(UltraWarpRules::hold);
        if (mount != null) UltraWarpRules.hold(mount);
        RiderEmergePayload payload = new RiderEmergePayload(player.getId(),
                rider.passengers.stream().map(Entity::getId).toList(), mouth, landing,
                EMERGE_TICKS, SETTLE_TICKS, airborne);
        // Copied into an ArrayList because the stream's toList result is unmodifiable and the
        // rider and passengers may still be added.
        List<ServerPlayer> viewers = new ArrayList<>(rider.level.players().stream()
                .filter(candidate -> candidate.distanceToSqr(landing) <= VIEW_RANGE * VIEW_RANGE).toList());
        // The contains checks keep anyone already in range from getting the payload twice.
        if (!viewers.contains(player)) viewers.add(player);
        for (ServerPlayer p : rider.passengers) if (!viewers.contains(p)) viewers.add(p);
        for (ServerPlayer viewer : viewers) PacketDistributor.sendToPlayer(viewer, payload);
    }

    public static boolean isEmerging(ServerPlayer player) {
        // Also true for players riding as passengers, found by a linear scan of all riders.
        return ACTIVE.containsKey(player.getUUID()) || ACTIVE.values().stream().anyMatch(r -> r.passengers.contains(player));
    }
    /**
     * Ends the arrival with animation; does nothing if the player has no active arrival.
     */
    public static void onDone(ServerPlayer player) {
        Rider rider = ACTIVE.remove(player.getUUID()); if (rider != null) release(rider, true);
    }

    public static void tick(MinecraftServer server) {
        ticks++;
        // Runs before the empty check, so guards keep expiring and re-seating after the last
        // arrival ends.
        guard();
        if (ACTIVE.isEmpty()) return;
        List<Rider> done = new ArrayList<>();
        for (Rider rider : ACTIVE.values()) {
            // On ages 10, 20, 30 and so on, a rider whose mount is gone or who sits on something
            // else gets a fresh mount: the old mount's hold is dropped, the player dismounted, a
            // new mount made with the original yaw, and that mount held.
            rider.age++; if (rider.pokemon != null && rider.age % 10 == 0 && !rider.player.isRemoved()
                    && (rider.mount == null || rider.mount.isRemoved() || rider.player.getVehicle() != rider.mount)) {
                if (rider.mount != null) UltraWarpRules.release(rider.mount);
                if (rider.player.getVehicle() != null) Mounts.dismount(rider.player);
                rider.mount = Mounts.mount(rider.player, rider.pokemon, rider.level, rider.landing, rider.yaw);
                if (rider.mount != null) UltraWarpRules.hold(rider.mount);
            }
            // Re-seats only passengers still present and in the rider's level, also every 10
            // ticks.
            if (rider.mount != null && !rider.mount.isRemoved() && rider.age % 10 == 0)
                Mounts.seatPassengers(rider.passengers.stream()
                        .filter(p -> !p.isRemoved() && p.level() == rider.level).toList(), rider.mount);
            // Fires on ages 5, 15, 25 and so on, halfway between re-seats.
            if (rider.mount != null && !rider.mount.isRemoved()
                    && rider.player.getVehicle() == rider.mount && rider.age % 10 == 5) remindSeated(rider);
            // Collected first and removed after the loop, since ACTIVE cannot change while its
            // values are iterated.
            if (rider.player.isRemoved() || rider.player.level() != rider.level || rider.age >= TIMEOUT_TICKS)
                done.add(rider);
        }
        for (Rider rider : done) { ACTIVE.remove(rider.player.getUUID()); release(rider, true); }
    }

    /** Airborne arrivals stay mounted under a guard; grounded ones have their mount put away. */
    private static void release(Rider rider, boolean animate) {
        // Holds are dropped before any dismount or recall.
        UltraWarpRules.release(rider.player); rider.passengers.forEach(UltraWarpRules::release);
        if (rider.mount != null) UltraWarpRules.release(rider.mount);
        // Airborne riders are never dismounted here; a Guard is added only when a live mount
        // exists.
        if (rider.airborne) {
            if (rider.mount != null && !rider.mount.isRemoved()
                    && rider.player.getVehicle() == rider.mount) remindSeated(rider);
            if (rider.mount != null && !rider.mount.isRemoved())
                GUARDS.add(new Guard(rider.player, rider.mount, ticks + GUARD_TICKS));
            return;
        }
        if (rider.mount != null && rider.player.getVehicle() == rider.mount) Mounts.dismount(rider.player);
        PokemonEntity mount = rider.mount;
        if (mount == null || mount.isRemoved()) return;
        // Pokemon and position are captured before discard because the completion callback runs
        // later.
        Pokemon pokemon = mount.getPokemon(); Vec3 at = mount.position();
        // Animated recall needs the mount in the rider's level and the rider still present;
        // otherwise the Pokemon is put away at once.
        if (animate && mount.level() == rider.level && !rider.player.isRemoved()) {
            rider.level.playSound(null, mount.getX(), mount.getY(), mount.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 1f, 1.2f);
            // whenComplete runs whether the recall succeeds or fails, and the error is ignored.
            mount.recallWithAnimation().whenComplete((recalled, error) -> {
                if (!mount.isRemoved()) mount.discard();
                Mounts.removeCopies(rider.level, pokemon, at);
            });
        } else {
            Mounts.putAway(pokemon, rider.player);
            if (!mount.isRemoved()) mount.discard();
            Mounts.removeCopies(rider.level, pokemon, at);
        }
    }

    /** Resends the mount's passengers to its chunk watchers, the rider and the passengers. */
    private static void remindSeated(Rider rider) {
        // Callers check first that rider.mount is non-null.
        ClientboundSetPassengersPacket packet = new ClientboundSetPassengersPacket(rider.mount);
        rider.level.getChunkSource().broadcast(rider.mount, packet);
        rider.player.connection.send(packet);
        for (ServerPlayer p : rider.passengers) p.connection.send(packet);
    }

    /** Releases the rider's holds and mount at once, without animation. */
    public static void onDisconnect(ServerPlayer player) {
        // Only arrivals the player started are ended; a player riding as a passenger is not looked
        // up.
        Rider rider = ACTIVE.remove(player.getUUID());
        if (rider != null) release(rider, false);
    }

    private static void guard() {
        if (GUARDS.isEmpty()) return;
        // A guard made at ticks 200 has until 300 and is removed on the first call where ticks
        // reaches 301, or earlier on sneaking, death, removal or a level mismatch.
        GUARDS.removeIf(g -> ticks > g.until() || g.player().isRemoved() || !g.player().isAlive()
                || g.mount().isRemoved() || g.player().level() != g.mount().level()
                || g.player().isShiftKeyDown());
        // Re-seating is tried only when the counter is a multiple of 5.
        for (Guard g : GUARDS) if (g.player().getVehicle() != g.mount() && ticks % 5 == 0)
            Mounts.seat(g.player(), g.mount());
    }

    /**
     * GUARDS is cleared before the riders are released without animation; release never touches
     * ACTIVE, so iterating its values here is allowed.
     */
    public static void finishAll() {
        GUARDS.clear();
        for (Rider rider : ACTIVE.values()) release(rider, false);
        ACTIVE.clear();
    }
}
