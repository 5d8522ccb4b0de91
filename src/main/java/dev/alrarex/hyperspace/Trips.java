/*
 * Runs each player's timed trip into the hyperspace dimension. start copies the portal's settings
 * into a WorldData.Trip, saves it, and teleports the player to the island's zone anchor. tick
 * counts each trip down once per server tick and shows the time left. leave removes the trip and
 * can send the player back beside the portal or to a respawn point. Per-player state sits in the
 * saved trips map and in the unsaved doors and fresh sets, so leave clears all three together.
 */
package dev.alrarex.hyperspace;

import dev.alrarex.wormholes.modes.HwModes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class Trips {
    /**
     * Distance in blocks along the portal normal at which a returning player is placed in front of
     * the portal base.
     */
    public static final double STEP_IN = 0.35;
    /**
     * Lifetime in ticks of a rift opened on return: 30 ticks, about 1.5 seconds at 20 ticks per
     * second.
     */
    private static final int REMNANT = 30;
    /**
     * Portal normal for each player on a trip, used by leave to offset and turn the player on
     * return; when absent, leave rebuilds a normal from the saved yaw.
     */
    private static final Map<UUID, Vec3> doors = new HashMap<>();
    /**
     * Players marked as just arrived by start; read and cleared through fresh(player, inside).
     */
    private static final Set<UUID> fresh = new HashSet<>();
    /**
     * Rifts opened on return, mapped to the ticks they have left before tick ends them.
     */
    private static final Map<Rift, Integer> remnants = new HashMap<>();

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick(event.getServer()));
        // Runs at LOWEST priority and ignores canceled events, so only a death that no other
        // listener canceled ends the trip, with no teleport back.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, (LivingDeathEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) leave(player, false);
        });
    }

    private static void tick(MinecraftServer server) {
        // Each remnant is decremented before the check, so a rift queued with 30 is ended on its
        // 30th tick, or earlier if it was already removed.
        remnants.entrySet().removeIf(entry -> {
            entry.setValue(entry.getValue() - 1);
            if (entry.getValue() > 0 && !entry.getKey().isRemoved()) return false;
            entry.getKey().end();
            return true;
        });
        WorldData data = WorldData.get(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            WorldData.Trip trip = data.trips.get(player.getUUID());
            if (trip == null) continue;
            boolean inside = Hyperspace.inHyperspace(player);
            // A trip whose island is at or above Zones.BASE but is no longer a live zone is ended,
            // once the player entity has existed for more than 20 ticks.
            if (trip.island >= Zones.BASE && !Zones.isZone(trip.island)) {
                if (player.tickCount > 20) leave(player, inside);
                continue;
            }
            boolean held = HoopaEvent.held(trip.island);
            // While the Hoopa event holds the island, the countdown pauses unless the event
            // reports that it is counting.
            if (!held || HoopaEvent.counting(trip.island)) trip.ticksLeft--;
            if (trip.ticksLeft <= 0) {
                // Leave runs before the collapse, so a splice trip's collapse happens after the
                // trip is removed.
                leave(player, inside);
                if (inside && trip.splice) DistortionSplicer.collapse(player);
                continue;
            }
            // While the event holds the island, its clock replaces the normal timer, and the timer
            // below is skipped.
            if (inside && held) {
                Component clock = HoopaEvent.clock(trip.island, time(trip));
                if (clock != null) player.displayClientMessage(clock, true);
                continue;
            }
            // Splice trips refresh every 10 server ticks so the scrambled text flickers. Other
            // trips refresh once per second, when ticksLeft is a multiple of 20. Only players
            // inside are shown the timer.
            if (inside && (trip.splice ? server.getTickCount() % 10 : trip.ticksLeft % 20) == 0) {
                player.displayClientMessage(timeLeft(trip, player.getRandom()), true);
                data.setDirty();
            }
        }
    }

    private static String time(WorldData.Trip trip) {
        // Rounds up to whole seconds. For example, 1201 ticks gives 1220 / 20 = 61, shown as "1m
        // 01s", and 1200 ticks gives 60, shown as "1m 00s".
        int total = (trip.ticksLeft + 19) / 20;
        return "Time Remaining: " + total / 60 + "m " + String.format("%02d", total % 60) + "s";
    }

    private static Component timeLeft(WorldData.Trip trip, RandomSource random) {
        if (!trip.splice) return Component.literal(time(trip));
        MutableComponent unknown = Component.literal("???");
        if (random.nextInt(3) == 0) unknown.withStyle(ChatFormatting.OBFUSCATED);
        return Component.literal("Time Remaining: ").append(unknown);
    }

    public static boolean ready(MinecraftServer server) {
        return server.getLevel(Hyperspace.HYPERSPACE) != null;
    }

    public static boolean enter(ServerPlayer player, Portals.Entry portal) {
        // A player already inside is refused. A trip left over while the player is outside is
        // ended without a teleport, and then a new one starts.
        if (WorldData.get(player.server).trips.containsKey(player.getUUID())) {
            if (Hyperspace.inHyperspace(player)) return false;
            leave(player, false);
        }
        return start(player, portal);
    }

    public static void exit(ServerPlayer player) {
        if (WorldData.get(player.server).trips.containsKey(player.getUUID())) leave(player, true);
    }

    public static boolean fresh(ServerPlayer player, boolean inside) {
        // A call with inside false clears the mark, so the first check made from outside uses it
        // up, while checks made inside keep it.
        if (!fresh.contains(player.getUUID())) return false;
        if (!inside) fresh.remove(player.getUUID());
        return true;
    }

    private static boolean start(ServerPlayer player, Portals.Entry portal) {
        MinecraftServer server = player.server;
        WorldData data = WorldData.get(server);
        // Refuses to overwrite an existing trip, so each player has at most one.
        if (data.trips.containsKey(player.getUUID())) return false;
        WorldData.Trip trip = new WorldData.Trip();
        // The return point is the portal base, not the player's own position; the player's yaw and
        // pitch are kept too.
        trip.dim = portal.level.dimension();
        trip.x = portal.base.x;
        trip.y = portal.base.y;
        trip.z = portal.base.z;
        trip.yaw = player.getYRot();
        trip.pitch = player.getXRot();
        int now = server.getTickCount();
        // The portal's deadline is fixed by the first player through and shared by later ones. For
        // example, seconds 300 at tick 1000 gives endsAt 7000, so a player entering at tick 4000
        // gets 3000 ticks, and never fewer than 20.
        if (portal.endsAt < 0) portal.endsAt = now + portal.seconds * 20;
        trip.ticksLeft = Math.max(20, portal.endsAt - now);
        trip.legendaryChance = portal.legendaryChance;
        trip.alphaChance = portal.alphaChance;
        trip.powers = portal.powers;
        trip.poolSeed = portal.poolSeed;
        trip.legendaryShiny = portal.legendaryShiny;
        trip.legendaryAlpha = portal.legendaryAlpha;
        trip.types = new ArrayList<>(portal.types);
        trip.rarity = portal.rarity;
        trip.shiny = portal.shiny;
        trip.stars = portal.stars;
        trip.island = portal.island;
        trip.splice = portal.splice;
        trip.hoopa = portal.hoopa;
        // Hoopa trips never get a mega. Otherwise a mega is pending if the portal names one, or if
        // a roll falls under megaChance for the trip's stars.
        trip.megaPending = !portal.hoopa && (portal.mega != null || player.getRandom().nextFloat() < DonutBoosts.megaChance(trip.stars));
        // A null or "random" mega is stored as a null species, while the pending flag set above
        // still holds for "random".
        trip.megaSpecies = portal.mega == null || "random".equals(portal.mega) ? null : portal.mega;
        trip.legendaryPending = portal.legendary != null;
        // The legendary is pending whenever the portal has one; "random" leaves the species null,
        // as a null portal value does.
        trip.legendarySpecies = "random".equals(portal.legendary) ? null : portal.legendary;
        data.trips.put(player.getUUID(), trip);
        data.setDirty();
        Zones.Zone zone = Zones.get(portal.island);
        doors.put(player.getUUID(), portal.normal);
        Recall.sentOut(player);
        // The player arrives at the zone anchor, facing the zone's yaw with pitch 0.
        player.teleportTo(server.getLevel(Hyperspace.HYPERSPACE), zone.ax, zone.ay, zone.az, Set.of(), zone.yaw, 0.0f);
        fresh.add(player.getUUID());
        // Hoopa trips skip the level boost.
        if (!trip.hoopa) LevelScaling.boost(player, trip.stars);
        Spawns.sweep(portal.island);
        Tasks.arrive(player, trip);
        if (trip.hoopa) HoopaEvent.enter(player, trip.island);
        if (trip.legendaryPending && !HwModes.playsProgression(player)) HyperspaceAdvancements.legendary(player);
        if (trip.megaPending) HyperspaceAdvancements.mega(player);
        notifySound(player, SoundEvents.PORTAL_TRAVEL, 0.4f, 1.4f);
        return true;
    }

    /**
     * The trip, door and fresh mark are cleared before the null check, so a call without a trip
     * still clears any leftover door or fresh mark.
     */
    public static void leave(ServerPlayer player, boolean sendBack) {
        MinecraftServer server = player.server;
        WorldData data = WorldData.get(server);
        WorldData.Trip trip = data.trips.remove(player.getUUID());
        Vec3 normal = doors.remove(player.getUUID());
        fresh.remove(player.getUUID());
        if (trip == null) return;
        data.setDirty();
        if (sendBack) {
            ServerLevel level = server.getLevel(trip.dim);
            // A missing dimension, or a return point of exactly 0,0,0, counts as having no valid
            // return point, and the player is sent home instead.
            if (level == null || trip.x == 0.0 && trip.y == 0.0 && trip.z == 0.0) {
                home(player);
                Tasks.left(player);
                ended(server, trip.island);
                return;
            }
            double yaw = Math.toRadians(trip.yaw);
            // Fallback normal taken from the saved yaw: yaw 0 gives (0, 0, -1), so the player
            // lands 0.35 blocks toward -Z and is turned to 180 degrees, the reverse of how they
            // entered.
            if (normal == null) normal = new Vec3(Math.sin(yaw), 0.0, -Math.cos(yaw));
            Vec3 base = new Vec3(trip.x, trip.y, trip.z);
            Vec3 at = base.add(normal.scale(STEP_IN));
            Recall.sentOut(player);
            // atan2(-x, z) turns the player to face along the normal, away from the portal.
            player.teleportTo(level, at.x, at.y, at.z, Set.of(), (float) Math.toDegrees(Math.atan2(-normal.x, normal.z)), 0.0f);
            // If no portal is still open at the base, a temporary rift is opened there and queued
            // to end after REMNANT ticks.
            if (!Portals.openAt(level, base)) remnants.put(Rift.opened(level, base, normal, trip.splice), REMNANT);
            notifySound(player, SoundEvents.PORTAL_TRAVEL, 0.4f, 1.4f);
        }
        // These run whether or not the player was sent back, including after a death.
        Tasks.left(player);
        ended(server, trip.island);
    }

    private static void home(ServerPlayer player) {
        MinecraftServer server = player.server;
        // Uses the respawn point in its dimension, or the overworld's shared spawn when there is
        // no respawn point or its level is missing. The spot is then lifted to the highest
        // motion-blocking, non-leaf block and centered on it.
        BlockPos spot = player.getRespawnPosition();
        ServerLevel level = spot == null ? null : server.getLevel(player.getRespawnDimension());
        if (level == null) {
            level = server.overworld();
            spot = level.getSharedSpawnPos();
        }
        BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spot);
        Recall.sentOut(player);
        player.teleportTo(level, top.getX() + 0.5, top.getY(), top.getZ() + 0.5, Set.of(), player.getYRot(), 0.0f);
        notifySound(player, SoundEvents.PORTAL_TRAVEL, 0.4f, 1.4f);
    }

    static void notifySound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        player.playNotifySound(sound, SoundSource.MASTER, volume, pitch);
    }

    static void ended(MinecraftServer server, int island) {
        // Tasks are always told. The zone is released only if the island is a zone, no portal for
        // it is opening, and no remaining trip uses it; leave has already removed the leaving
        // player's trip.
        Tasks.ended(server, island);
        if (!Zones.isZone(island) || Portals.opening(island)) return;
        if (WorldData.get(server).trips.values().stream().anyMatch(other -> other.island == island)) return;
        HoopaEvent.ended(island);
        Zones.release(server.getLevel(Hyperspace.HYPERSPACE), island);
    }
}
