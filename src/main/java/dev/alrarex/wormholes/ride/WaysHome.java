package dev.alrarex.wormholes.ride;

import dev.alrarex.wormholes.entity.WormholeEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;

/**
 * Ways home outside a {@link UltraWarpRide}: a player is flashed and, a few ticks later, sent
 * home; and wormholes opened as ways home are tracked here until they close.
 */
public final class WaysHome {

    private WaysHome() {
    }

    /**
     * ticksLeft counts down once per server tick.
     */
    private record Pending(HomePoint home, int ticksLeft) {
    }

    private static final int FLASH_TICKS = 15; // delay between the flash and the trip home

    /** Keeps the chunk of a way home that stands until its dimension is empty loaded. */
    private static final TicketType<ChunkPos> KEEP_OPEN = TicketType.create(
            "hyperspace_wormholes_way_home", Comparator.comparingLong(ChunkPos::toLong));

    /**
     * closesAt is an absolute game time in the entity's level.
     */
    private record Open(ServerLevel level, WormholeEntity entity, long closesAt, UUID owner,
            /** stands until the dimension has no players rather than by the clock, holding its chunk */
            boolean untilEmpty, ChunkPos chunk) {
    }

    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    private static final List<Open> OPEN = new ArrayList<>();

    /** Tracks a way home that closes after {@code lifetimeTicks}, or sooner once no player is
     *  near it. */
    public static void track(WormholeEntity wormhole, int lifetimeTicks, java.util.UUID owner) {
        var level = (ServerLevel) wormhole.level();
        OPEN.add(new Open(level, wormhole, level.getGameTime() + lifetimeTicks, owner, false,
                wormhole.chunkPosition()));
    }

    /** Tracks a way home that stands until its dimension has no players, and holds its chunk
     *  loaded with a level 2 ticket for that long. */
    public static void trackUntilEmpty(WormholeEntity wormhole, java.util.UUID owner) {
        var level = (ServerLevel) wormhole.level();
        var chunk = wormhole.chunkPosition();
        // forget releases it with exactly these arguments. The type, position, level and value
        // must match.
        level.getChunkSource().addRegionTicket(KEEP_OPEN, chunk, 2, chunk);
        // Never expires by the clock. It closes only when the dimension empties, through closeFor,
        // or when its entity is removed.
        OPEN.add(new Open(level, wormhole, Long.MAX_VALUE, owner, true, chunk));
    }

    /** Whether a way home that stands until empty is already open in this dimension. */
    public static boolean hasOpenUntilEmpty(ServerLevel level) {
        return OPEN.stream().anyMatch(o -> o.untilEmpty() && o.level() == level);
    }

    /** Releases the chunk ticket — but only when no other untilEmpty way home still stands on that
     *  chunk. */
    private static void forget(Open open) {
        // Timed ways home never took a ticket.
        if (!open.untilEmpty()) return;
        // The ticket goes only with the last untilEmpty way home on this chunk in this level.
        boolean kept = OPEN.stream().anyMatch(o -> o != open && o.untilEmpty()
                && o.level() == open.level() && o.chunk().equals(open.chunk()));
        if (!kept) open.level().getChunkSource().removeRegionTicket(KEEP_OPEN, open.chunk(), 2, open.chunk());
    }

    /** Closes every way home the player owns. */
    public static void closeFor(ServerPlayer player) {
        var it = OPEN.iterator();
        while (it.hasNext()) {
            Open open = it.next();
            if (!open.owner().equals(player.getUUID())) continue;
            it.remove();
            forget(open);
            // The entity may already be gone, and only a live one is closed.
            if (!open.entity().isRemoved()) open.entity().close();
        }
    }

    /** Every 20 ticks, closes ways home that have expired or lost their players, and drops the
     *  ones whose entity is already gone. */
    private static void checkOpen(MinecraftServer server) {
        // Runs once every 20 server ticks.
        if (OPEN.isEmpty() || server.getTickCount() % 20 != 0) return;
        var it = OPEN.iterator();
        while (it.hasNext()) {
            Open open = it.next();
            WormholeEntity entity = open.entity();
            // Removed elsewhere: drop the record and release its chunk without closing the entity
            // again.
            if (entity.isRemoved()) {
                it.remove();
                forget(open);
                continue;
            }
            boolean expired = open.level().getGameTime() >= open.closesAt();
            // Until-empty ways home look at the whole dimension. Timed ones close early once no
            // live player is within 128 blocks.
            boolean lonely = open.untilEmpty()
                    ? open.level().players().isEmpty()
                    : !open.level().hasNearbyAlivePlayer(entity.getX(), entity.getY(), entity.getZ(), 128);
            if (expired || lonely) {
                entity.close();
                it.remove();
                forget(open);
            }
        }
    }

    public static void send(ServerPlayer player, HomePoint home) {
        // A second request while one is pending, or during a ride, is ignored. The first home
        // wins.
        if (PENDING.containsKey(player.getUUID()) || UltraWarpRide.isRiding(player)) return;
        PENDING.put(player.getUUID(), new Pending(home, FLASH_TICKS));
        UltraWarpRide.flash(player, FLASH_TICKS);
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.NEUTRAL, 2f, 1.6f);
    }

    public static void tick(MinecraftServer server) {
        checkOpen(server);
        if (PENDING.isEmpty()) return;
        // Trips are sent after the loop, so nothing sendHome does to PENDING happens
        // mid-iteration. Insertion order is kept.
        Map<ServerPlayer, HomePoint> due = new LinkedHashMap<>();
        var it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            Pending pending = e.getValue();
            // A player who logged out or died loses the trip.
            if (player == null || !player.isAlive()) {
                it.remove();
            } else if (pending.ticksLeft() <= 1) {
                it.remove();
                due.put(player, pending.home());
            } else {
                e.setValue(new Pending(pending.home(), pending.ticksLeft() - 1));
            }
        }
        due.forEach(UltraWarpRide::sendHome);
    }

    public static void onDisconnect(ServerPlayer player) {
        // Only the pending trip is dropped. Open ways home are closed through closeFor.
        PENDING.remove(player.getUUID());
    }
}
