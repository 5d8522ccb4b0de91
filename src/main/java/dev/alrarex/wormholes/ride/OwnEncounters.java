package dev.alrarex.wormholes.ride;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.net.messages.client.animation.PlayPosableAnimationPacket;
import com.cobblemon.mod.common.net.messages.client.effect.RunPosableMoLangPacket;
import com.cobblemon.mod.common.net.messages.client.effect.SpawnSnowstormEntityParticlePacket;
import com.cobblemon.mod.common.net.messages.client.effect.SpawnSnowstormParticlePacket;
import com.cobblemon.mod.common.net.messages.client.sound.UnvalidatedPlaySoundS2CPacket;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.mixin.ChunkMapAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.XpOrbTargetingEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

public final class OwnEncounters {
    /**
     * Holds every claimed entity currently loaded. When it is empty, any() lets the checks below
     * return at once, so claimed entities must always be added on load and on claim.
     */
    private static final Set<Entity> LOADED = ConcurrentHashMap.newKeySet();

    /** The player whose actions are being processed — see {@link #only}. Only
     *  valid on {@link #scopeThread}. */
    @Nullable private static UUID scope;
    @Nullable private static Thread scopeThread;
    /** True while an entity tick is in progress, so {@link #join} can open the
     *  owner's scope for the rest of it. */
    private static boolean ticking;

    private OwnEncounters() {}

    public static void register() {
        // Forget all claimed entities once the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            LOADED.clear();
            // Scope is cleared so a stale owner cannot outlive the server. scopeThread is left as
            // is, and scope() ignores it while scope is null.
            scope = null;
        });
        // Claimed entities are tracked while they are in a level.
        Wormholes.onEntityLoad((entity, level) -> onLoad(entity));
        NeoForge.EVENT_BUS.addListener((EntityLeaveLevelEvent event) -> onUnload(event.getEntity()));

        // A claimed orb follows only its owner, and only while they are within
        // 8 blocks of it.
        NeoForge.EVENT_BUS.addListener((XpOrbTargetingEvent event) -> {
            UUID owner = owner(event.getXpOrb());
            if (owner == null) return;
            Player player = event.getXpOrb().level().getPlayerByUUID(owner);
            boolean near = player != null && !player.isSpectator()
                && player.distanceToSqr(event.getXpOrb()) <= 64.0;
            event.setFollowingPlayer(near ? player : null);
        });

        // A battle may not start if any player in it faces a Pokémon claimed by
        // someone else.
        CobblemonEvents.BATTLE_STARTED_PRE.subscribe(Priority.HIGHEST, event -> {
            for (UUID player : event.getBattle().getPlayerUUIDs()) {
                // One player facing someone else's claimed Pokémon is enough to cancel the whole
                // battle.
                if (!mayJoin(event.getBattle(), player)) event.cancel();
            }
            return Unit.INSTANCE;
        });

        // A Pokéball does not hit a Pokémon on the other side of a claim.
        CobblemonEvents.THROWN_POKEBALL_HIT.subscribe(Priority.HIGHEST, event -> {
            if (apart(event.getPokeBall(), event.getPokemon())) event.cancel();
            return Unit.INSTANCE;
        });
    }

    public static void onLoad(Entity entity) {
        if (owner(entity) != null) LOADED.add(entity);
    }

    public static void onUnload(Entity entity) {
        LOADED.remove(entity);
    }

    /** Claims {@code entity} for {@code owner}. */
    static void give(Entity entity, UUID owner) {
        entity.setData(Wormholes.OWN_PLAYER, owner);
        // A targeted item entity can only be picked up by that UUID, so the claim also limits
        // pickup.
        if (entity instanceof ItemEntity item) item.setTarget(owner);
        // Claimed Pokémon do not count towards the spawn cap.
        if (entity instanceof PokemonEntity pokemon) pokemon.setCountsTowardsSpawnCap(false);
        // An entity already in the level is re-tracked so that the claim applies
        // to players who can already see it.
        if (entity.level() instanceof ServerLevel level && level.getEntity(entity.getId()) == entity) {
            LOADED.add(entity);
            if (((ChunkMapAccessor) level.getChunkSource().chunkMap)
                    .hyperspace_wormholes$entityMap().get(entity.getId()) instanceof Tracked tracked) {
                tracked.hyperspace_wormholes$retrack(level.players());
            }
        }
    }

    /** Gives {@code entity} the claim of {@code of}, if it has one. */
    static void share(Entity entity, Entity of) {
        UUID owner = owner(of);
        if (owner != null) give(entity, owner);
    }

    @Nullable public static UUID owner(Entity entity) {
        return entity.getExistingDataOrNull(Wormholes.OWN_PLAYER);
    }

    private static boolean any() {
        return !LOADED.isEmpty();
    }

    /** The claimed Pokémon currently loaded. */
    static List<PokemonEntity> loaded() {
        List<PokemonEntity> loaded = new ArrayList<>();
        for (Entity entity : LOADED) {
            if (entity instanceof PokemonEntity pokemon) loaded.add(pokemon);
        }
        return loaded;
    }

    /** The player an entity acts for: itself, its claim, its Pokémon's trainer,
     *  the one behind its shooter or owner, or its rider. */
    @Nullable private static UUID side(Entity entity) {
        if (entity instanceof Player) return entity.getUUID();
        UUID owner = owner(entity);
        if (owner != null) return owner;
        // A Pokémon's trainer comes after an explicit claim, so a claim overrides the trainer.
        if (entity instanceof PokemonEntity pokemon && pokemon.getOwnerUUID() != null) return pokemon.getOwnerUUID();
        Entity from = entity instanceof TraceableEntity traceable ? traceable.getOwner()
            : entity instanceof OwnableEntity ownable ? ownable.getOwner() : null;
        if (from instanceof PokemonEntity pokemon && pokemon.getOwnerUUID() != null) return pokemon.getOwnerUUID();
        // Without a player behind a shooter or owner, the controlling passenger is tried, then any
        // first passenger.
        if (!(from instanceof Player)) from = entity.getControllingPassenger();
        if (!(from instanceof Player)) from = entity.getFirstPassenger();
        return from instanceof Player player ? player.getUUID() : null;
    }

    /** Whether {@code entity} is claimed, or is a Necrozma prize, for someone
     *  other than the player {@code viewer} acts for. */
    public static boolean hiddenFrom(Entity entity, @Nullable Entity viewer) {
        UUID owner = owner(entity);
        if (owner == null) owner = NecrozmaFight.prizeOwner(entity);
        // With no viewer, any claimed or prize entity counts as hidden.
        return owner != null && (viewer == null || !owner.equals(side(viewer)));
    }

    /** Whether either entity is claimed by someone the other does not act for. */
    public static boolean apart(@Nullable Entity a, @Nullable Entity b) {
        // An entity is never apart from itself. With no claimed entity loaded, nothing is apart.
        if (a == null || b == null || a == b || !any()) return false;
        UUID ownerA = owner(a), ownerB = owner(b);
        // The check is made both ways: each side's claim must match whoever the other acts for.
        return ownerA != null && !ownerA.equals(side(b))
            || ownerB != null && !ownerB.equals(side(a));
    }

    /** Whether {@code source} must not hurt {@code entity}: it comes from across a
     *  claim, or it is an explosion without a source hitting a claimed entity. */
    public static boolean unhurt(Entity entity, DamageSource source) {
        if (!any()) return false;
        // The entity that caused the damage counts before the direct one, so a shot arrow answers
        // for its shooter.
        Entity from = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        return from != null ? apart(entity, from)
            : owner(entity) != null && source.is(DamageTypeTags.IS_EXPLOSION);
    }

    /** {@code entities} without those across a claim from {@code viewer}. */
    public static <T extends Entity> List<T> without(@Nullable Entity viewer, List<T> entities) {
        // Only filtered on the server; the list is copied only if something goes.
        if (viewer == null || !any() || viewer.level().isClientSide()) return entities;
        // A first pass only looks. The copy is made on the first entity that must go.
        for (T entity : entities) {
            if (apart(viewer, entity)) {
                List<T> kept = new ArrayList<>(entities);
                kept.removeIf(e -> apart(viewer, e));
                return kept;
            }
        }
        return entities;
    }

    /** The nearest player to {@code at} within {@code range}; for a claimed
     *  entity, only its owner counts. */
    static @Nullable Player nearest(Entity entity, ServerLevel level, Vec3 at, double range) {
        UUID owner = owner(entity);
        if (owner == null) return level.getNearestPlayer(at.x, at.y, at.z, range, false);
        Player player = level.getPlayerByUUID(owner);
        // && binds before ||. A negative range means no limit. With range 16, an owner 16 or more
        // blocks away gives null.
        return player == null || player.isSpectator()
            || range >= 0 && player.distanceToSqr(at) >= range * range ? null : player;
    }

    /** Whether {@code player} may take part in {@code battle}: none of its
     *  Pokémon is claimed by anyone else. */
    private static boolean mayJoin(PokemonBattle battle, UUID player) {
        for (BattleActor actor : battle.getActors()) {
            for (BattlePokemon pokemon : actor.getPokemonList()) {
                PokemonEntity entity = pokemon.getEntity();
                UUID owner = entity == null ? null : owner(entity);
                if (owner != null && !owner.equals(player)) return false;
            }
        }
        return true;
    }

    /** Whether {@code watcher} may spectate {@code battle}. */
    public static boolean mayWatch(@Nullable PokemonBattle battle, ServerPlayer watcher) {
        return battle == null || mayJoin(battle, watcher.getUUID());
    }

    /** Runs {@code run} inside the scope of {@code entity}'s owner, so whatever it
     *  causes is confined to them. Unclaimed entities run unscoped. */
    public static void only(@Nullable Entity entity, Runnable run) {
        // The client side never opens a scope.
        UUID owner = entity == null || entity.level().isClientSide() ? null : owner(entity);
        if (owner == null) {
            run.run();
            return;
        }
        // The earlier scope is restored afterwards, so nested calls unwind to the outer owner.
        UUID before = scope();
        open(owner);
        try {
            run.run();
        } finally {
            scope = before;
        }
    }

    private static void open(UUID owner) {
        scope = owner;
        scopeThread = Thread.currentThread();
    }

    /** The owner whose scope is open on this thread, or null outside any. */
    public static @Nullable UUID scope() {
        // Other threads always see no scope, even while one is open here.
        return scope == null || Thread.currentThread() != scopeThread ? null : scope;
    }

    /** Whether {@code player} is the owner of the open scope, or no scope is open. */
    public static boolean heard(ServerPlayer player) {
        UUID only = scope();
        return only == null || only.equals(player.getUUID());
    }

    /** Starts an entity tick, opening its owner's scope if it is claimed. */
    public static void tickStarts(Entity entity) {
        ticking = true;
        // Any scope left over from the last tick, including one opened by join, is dropped before
        // this tick starts.
        scope = null;
        UUID owner = any() ? owner(entity) : null;
        if (owner != null) open(owner);
    }

    public static void tickEnds() {
        ticking = false;
        scope = null;
    }

    /** Gives {@code projectile} the claim of {@code target}; during an entity
     *  tick, that owner's scope is opened as well. */
    public static void join(Entity projectile, Entity target) {
        UUID owner = owner(target);
        if (owner == null || target.level().isClientSide()) return;
        // A projectile already claimed by this owner is not claimed or re-tracked again.
        if (owner.equals(owner(projectile))) return;
        give(projectile, owner);
        // Outside an entity tick, no scope is opened, because nothing would close it again at
        // tickEnds.
        if (ticking) open(owner);
    }

    /** Claims a new unclaimed item or orb for the owner of the open scope. */
    public static void appears(Entity entity) {
        UUID only = scope();
        // Only items and orbs with no claim of their own are claimed. Any other entity spawned in
        // scope is left alone.
        if (only != null && (entity instanceof ItemEntity || entity instanceof ExperienceOrb) && owner(entity) == null) {
            give(entity, only);
        }
    }

    /** Whether {@code packet} concerns an entity {@code player} may not see, so
     *  must not be sent. */
    public static boolean withheld(ServerPlayer player, Object packet) {
        if (!any()) return false;
        if (packet instanceof PlayPosableAnimationPacket animation) {
            return hidden(player, animation.getEntityId());
        }
        if (packet instanceof RunPosableMoLangPacket molang) {
            return hidden(player, molang.getEntityId());
        }
        if (packet instanceof SpawnSnowstormEntityParticlePacket snowstorm) {
            // The targeted entity is optional. A hidden source or a hidden target is enough to
            // withhold.
            return hidden(player, snowstorm.getSourceEntityId())
                || snowstorm.getTargetedEntityId() != null && hidden(player, snowstorm.getTargetedEntityId());
        }
        // Particles and sounds sent inside a scope reach only its owner.
        return (packet instanceof SpawnSnowstormParticlePacket
                || packet instanceof UnvalidatedPlaySoundS2CPacket)
            && !heard(player);
    }

    private static boolean hidden(ServerPlayer player, int id) {
        Entity entity = player.level().getEntity(id);
        return entity != null && hiddenFrom(entity, player);
    }

    /** Vanilla's entity tracker, exposed for re-tracking — see {@link #give}. */
    public interface Tracked {
        void hyperspace_wormholes$retrack(List<ServerPlayer> levelPlayers);
    }
}
