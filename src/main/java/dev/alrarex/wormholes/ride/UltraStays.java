package dev.alrarex.wormholes.ride;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.Wormholes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Pokémon in the Ultra dimensions stay only for the visit they were met on.
 *
 * <ul>
 *   <li><b>Persistent</b> and <b>tagged</b> with the visit they belong to when {@link #keep} sees them.</li>
 *   <li>When a player leaves a dimension, their own encounters there become stale.</li>
 *   <li>When a dimension is emptied, every Pokémon from that visit becomes stale.</li>
 *   <li>Stale, unowned Pokémon that aren't battling are discarded.</li>
 * </ul>
 */
public final class UltraStays {

    /** Marks every Pokémon kept in an Ultra dimension. */
    private static final String TAG = "hyperspace_wormholes.ultra_space";

    /** Prefix of the visit tag - see {@link #visit}. */
    private static final String VISIT = "hyperspace_wormholes.ultra_visit.";

    /** Ticks between sweeps. */
    private static final int SWEEP_EVERY = 100;

    /**
     * How many times each Ultra dimension has been emptied this run. Kept per dimension so emptying one
     * forgets nothing in the others. Cleared when the server stops.
     */
    private static final Map<ResourceKey<Level>, Integer> VISITS = new HashMap<>();

    /**
     * Dimensions the sweep found occupied, so one that empties without going through {@link #left} still
     * gets emptied. Cleared with {@link #VISITS}.
     */
    private static final Set<ResourceKey<Level>> OCCUPIED = new HashSet<>();

    /** One dimension plus one player - each player's visits are counted separately. */
    private record Stay(ResourceKey<Level> world, UUID player) {}

    /**
     * Per dimension and player, how many of that player's visits there have ended. This is the
     * second number in an owned visit tag.
     */
    private static final Map<Stay, Integer> OWN_VISITS = new HashMap<>();

    private UltraStays() {}

    public static void register() {
        // Leaving a dimension by changing dimension...
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
            var player = (ServerPlayer) event.getEntity();
            var from = player.server.getLevel(event.getFrom());
            if (from != null) left(from, player);
        });
        // ...by respawning somewhere else...
        NeoForge.EVENT_BUS.addListener((PlayerEvent.Clone event) -> {
            var original = (ServerPlayer) event.getOriginal();
            // Only a respawn into another level ends the visit. Respawning in the same dimension
            // doesn't.
            if (original.serverLevel() != event.getEntity().level()) left(original.serverLevel(), original);
        });
        // ...or by logging out. Deferred to the next server task, after the logout has gone through.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            var player = (ServerPlayer) event.getEntity();
            var world = player.serverLevel();
            // The level is read now, while the player still belongs to it.
            player.server.execute(() -> left(world, player));
        });

        // Stale Pokémon loaded back from disk are discarded on load.
        Wormholes.onEntityLoad(UltraStays::onLoad);

        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> sweep(event.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            VISITS.clear();
            OWN_VISITS.clear();
            OCCUPIED.clear();
        });
    }

    /**
     * Makes a Pokémon in an Ultra dimension persistent and tags it with the current visit - the
     * dimension's, and its encounter owner's if it has one.
     */
    static void keep(ServerLevel level, PokemonEntity entity) {
        if (!UltraDimensions.isUltra(level)) return;
        entity.setPersistenceRequired();
        entity.addTag(TAG);
        entity.addTag(visit(level, OwnEncounters.owner(entity)));
    }

    /**
     * The tag for the current visit: how often the dimension has been emptied, and - for an owner - how
     * often that player's own visits there have ended.
     */
    private static String visit(ServerLevel level, @Nullable UUID owner) {
        String global = VISIT + VISITS.getOrDefault(level.dimension(), 0);
        // Example: after 2 emptyings and 1 ended visit of the owner, the owned tag is
        // "hyperspace_wormholes.ultra_visit.2.1" and the unowned one
        // "hyperspace_wormholes.ultra_visit.2". A Pokémon stays current only while it carries the
        // tag built from the present counts.
        return owner == null ? global : global + "." + OWN_VISITS.getOrDefault(new Stay(level.dimension(), owner), 0);
    }

    /**
     * Ends {@code owner}'s visit to {@code level}: their encounters there become stale, and the loaded ones
     * are discarded straight away. Counted per player, so one player's visit doesn't end another's.
     */
    static void again(ServerLevel level, UUID owner) {
        // Raising the count is what makes the earlier tag stale. The loop only removes the ones
        // that are loaded now.
        OWN_VISITS.merge(new Stay(level.dimension(), owner), 1, Integer::sum);
        for (PokemonEntity entity : OwnEncounters.loaded()) {
            if (entity.level() == level && owner.equals(OwnEncounters.owner(entity)) && stale(entity)) {
                entity.discard();
            }
        }
    }

    /** Is anyone else here? A player on their way out counts as no. */
    private static boolean empty(ServerLevel level, @Nullable ServerPlayer leaving) {
        // Passing null counts every player present.
        return level.players().stream().noneMatch(player -> player != leaving);
    }

    private static void left(ServerLevel level, ServerPlayer player) {
        if (!UltraDimensions.isUltra(level)) return;
        again(level, player.getUUID());
        // again runs first, so the leaver's own encounters go even when others stay.
        if (empty(level, player)) emptied(level);
    }

    /**
     * Nobody's left: the dimension's visit ends, and every stale Pokémon still loaded in it goes.
     */
    private static void emptied(ServerLevel level) {
        VISITS.merge(level.dimension(), 1, Integer::sum);
        // Restarting the per-player counts at 0 can't reproduce an old tag, because the global
        // count just rose.
        OWN_VISITS.keySet().removeIf(stay -> stay.world() == level.dimension());
        OCCUPIED.remove(level.dimension());
        // Battling Pokémon are spared here and go at a later sweep once they are stale and not
        // battling.
        level.getEntities(EntityTypeTest.forClass(PokemonEntity.class), UltraStays::stale).forEach(Entity::discard);
    }

    /**
     * Tagged, unowned, not battling, and not from the current visit.
     */
    private static boolean stale(PokemonEntity entity) {
        // Caught Pokémon and ones in battle are never stale, whatever their tags.
        return entity.getTags().contains(TAG) && entity.getOwnerUUID() == null && !entity.isBattling()
                && !entity.getTags().contains(visit((ServerLevel) entity.level(), OwnEncounters.owner(entity)));
    }

    private static void onLoad(Entity entity, ServerLevel level) {
        if (entity instanceof PokemonEntity pokemon && UltraDimensions.isUltra(level) && stale(pokemon)) {
            pokemon.discard();
        }
    }

    private static void sweep(MinecraftServer server) {
        // Runs every 100 ticks, about five seconds at 20 ticks a second.
        if (server.getTickCount() % SWEEP_EVERY != 0) return;
        for (PokemonEntity entity : OwnEncounters.loaded()) {
            if (!(entity.level() instanceof ServerLevel level) || !UltraDimensions.isUltra(level)) continue;
            UUID owner = OwnEncounters.owner(entity);
            // The encounter's owner isn't in this dimension any more: their visit has ended.
            if (owner != null && level.getPlayerByUUID(owner) == null && !entity.isBattling()) {
                // An encounter still in battle keeps its owner's visit open until the battle ends.
                again(level, owner);
            }
            // again may already have discarded this very entity.
            if (!entity.isRemoved() && stale(entity)) entity.discard();
        }
        for (ServerLevel level : server.getAllLevels()) {
            if (!UltraDimensions.isUltra(level)) continue;
            // A dimension is emptied by the sweep only after a sweep has seen a player in it.
            if (!empty(level, null)) {
                OCCUPIED.add(level.dimension());
            // Occupied at the last sweep and empty now.
            } else if (OCCUPIED.contains(level.dimension())) {
                emptied(level);
            }
        }
    }
}
