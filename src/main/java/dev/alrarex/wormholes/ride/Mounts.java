package dev.alrarex.wormholes.ride;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.riding.RidingStyle;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import dev.alrarex.wormholes.WormholeConfig;
import dev.alrarex.wormholes.Wormholes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The legendary mounts: which Pokémon you may ride (configurable list), checks for
 * air-riding capability and for picking "which" mount you currently have.
 *
 * <p>Also brings mounts out and seats players on them, including <em>temporary</em>
 * mounts that are not owned by anyone (see {@link #temporaryMount}, {@link #seat},
 * {@link #putAway}). The mod's own dismounts go through {@link #dismount}.
 */
public final class Mounts {
    /** How far around a point copies of a mount are searched for. */
    private static final double COPY_SEARCH_RADIUS = 128.0;

    /** Entity tag of a {@linkplain #temporaryMount temporary} ride mount. */
    static final String TEMPORARY = "hyperspace_wormholes.ride_mount";
    /** Level of the temporary mounts. */
    private static final int TEMPORARY_LEVEL = 70;
    /** The forms a temporary mount can arrive in — one is picked at random, with fused forms for Necrozma. */
    private static final String[] TEMPORARY_FORMS = {
        "solgaleo",
        "lunala",
        "necrozma prism_fusion=dusk",
        "necrozma prism_fusion=dawn"
    };

    /** Whether a seated mount may be dismounted <em>right now</em>. */
    static boolean allowDismount;

    private Mounts() {}

    /** Makes the front rider of an ownerless mount in the ultra warp its driver. */
    public static void register() {
        // Only a player on the front seat of an ownerless mount in the ultra warp is suggested as
        // its driver.
        CobblemonEvents.SELECT_DRIVER.subscribe(Priority.NORMAL, event -> {
            for (var option : event.getOptions()) {
                if (option instanceof Player seated
                    && seated.getVehicle() instanceof PokemonEntity mount
                    && mount.getOwnerUUID() == null
                    && mount.getFirstPassenger() == seated
                    && mount.level().dimension() == Wormholes.ULTRA_WARP
                ) {
                    event.suggest(seated, 0);
                }
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * A fresh roll of temporary mount — legendary, random between Solgaleo,
     * Lunala and Necrozma (fused).
     * {@code null} if the whitelist allows none of these.
     */
    @Nullable
    static Pokemon temporaryMount(ServerPlayer player) {
        List<Pokemon> forms = new ArrayList<>();
        for (String form : TEMPORARY_FORMS) {
            // Example string: "necrozma prism_fusion=dusk level=70". Each call creates new Pokémon
            // instances.
            Pokemon pokemon = PokemonProperties.Companion.parse(form + " level=" + TEMPORARY_LEVEL).create();
            if (isAllowed(pokemon)) {
                forms.add(pokemon);
            }
        }
        // Null when the allowed list excludes every temporary form.
        return forms.isEmpty() ? null : forms.get(player.getRandom().nextInt(forms.size()));
    }

    /** Whether a mount is a temporary one (see {@link #temporaryMount}) rather than one owned by a player. */
    static boolean isTemporary(@Nullable Pokemon pokemon) {
        // True for any Pokémon not owned by a player, not only ones built by temporaryMount.
        return pokemon != null && !pokemon.isPlayerOwned();
    }

    /** The owned Pokémon behind a mount entity, or {@code null} if it isn't one. */
    @Nullable
    public static Pokemon pokemonOf(@Nullable Entity entity) {
        // Unowned mounts, temporary ones included, give null here, so for example they cannot
        // roar.
        return entity instanceof PokemonEntity mount && mount.getPokemon().isPlayerOwned()
            ? mount.getPokemon() : null;
    }

    /** Whether this Pokémon is in the allowed-to-ride list. Necrozma only counts when fused. */
    public static boolean isAllowed(Pokemon pokemon) {
        ResourceLocation species = pokemon.getSpecies().getResourceIdentifier();
        // Compared against the full namespaced species id, so list entries must include the
        // namespace.
        if (!WormholeConfig.get().allowedMounts.contains(species.toString())) {
            return false;
        }
        // Necrozma must be fused with Solgaleo or Lunala
        return !species.getPath().equals("necrozma") || pokemon.getAspects().contains("dusk-fusion") || pokemon.getAspects().contains("dawn-fusion");
    }

    /**
     * The mount to use: whatever the player is riding — or without a mount, the lead party
     * Pokémon that may be ridden. {@code null} if there is none.
     */
    @Nullable
    public static Pokemon findMount(ServerPlayer player) {
        // 1) The Pokémon you're riding right now — that's THE mount
        Pokemon ridden = pokemonOf(player.getVehicle());
        if (ridden != null && isAllowed(ridden)) {
            return ridden;
        }
        // 2) The first (= lead) usable one in the party
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            if (pokemon != null && !pokemon.isFainted() && isAllowed(pokemon)) {
                return pokemon;
            }
        }
        return null;
    }

    /**
     * A random ridable, unfainted mount from the player's party — or {@code null}
     * if none.
     */
    @Nullable
    public static Pokemon randomMount(ServerPlayer player) {
        List<Pokemon> eligible = new ArrayList<>();
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            if (pokemon != null && !pokemon.isFainted() && isAllowed(pokemon)) {
                eligible.add(pokemon);
            }
        }
        return eligible.isEmpty() ? null : eligible.get(player.getRandom().nextInt(eligible.size()));
    }

    /** Whether the mount can fly. */
    public static boolean canFly(Pokemon pokemon) {
        var behaviours = pokemon.getRiding().getBehaviours();
        // Missing behaviours, or none for air riding, mean the mount cannot fly.
        return behaviours != null && behaviours.get(RidingStyle.AIR) != null;
    }

    /** Which legendary this is — {@code NONE} for anything that isn't one. */
    public static RideLegend kindOf(@Nullable Pokemon pokemon) {
        if (pokemon == null) {
            return RideLegend.NONE;
        }
        return switch (pokemon.getSpecies().getResourceIdentifier().getPath()) {
            case "solgaleo" -> RideLegend.SOLGALEO;
            case "lunala" -> RideLegend.LUNALA;
            // A fused Necrozma counts as the legendary it's fused with.
            case "necrozma" -> pokemon.getAspects().contains("dusk-fusion") ? RideLegend.SOLGALEO
                : pokemon.getAspects().contains("dawn-fusion") ? RideLegend.LUNALA
                : RideLegend.NECROZMA;
            default -> RideLegend.NONE;
        };
    }

    // === (De-)mount functionality ================================================================

    /**
     * Brings a mount out and mounts the player on it; {@code null} if no entity could be
     * brought out. A {@linkplain #isTemporary temporary} mount is {@linkplain CobblemonEntities#POKEMON
     * built from scratch} instead of sent out.
     *
     * <p>First any copy of the mount near {@code pos} is discarded, so a Pokémon never occurs twice.
     *
     * @param pos where the mount appears
     * @param yaw the direction the mount faces
     */
    @Nullable
    static PokemonEntity mount(ServerPlayer player, Pokemon pokemon, ServerLevel level, Vec3 pos, float yaw) {
        // Runs before the new entity exists, so the sweep cannot discard the mount about to be
        // seated.
        removeCopies(level, pokemon, pos);
        PokemonEntity entity;
        if (isTemporary(pokemon)) {
            entity = new PokemonEntity(level, pokemon, CobblemonEntities.POKEMON);
            entity.addTag(TEMPORARY);
            // Invulnerable and uncatchable because no player owns a temporary mount.
            entity.setInvulnerable(true);
            entity.moveTo(pos.x, pos.y, pos.z, yaw, 0.0f);
            entity.setYHeadRot(yaw);
            entity.setYBodyRot(yaw);
            // Can't be caught
            PokemonProperties.Companion.parse("uncatchable").apply(entity);
            // If the level rejects the entity, null is returned and nobody is seated.
            if (!level.addFreshEntity(entity)) {
                entity = null;
            }
        } else {
            entity = pokemon.sendOut(level, pos, null, sent -> {
                sent.setYRot(yaw);
                sent.setYHeadRot(yaw);
                sent.setYBodyRot(yaw);
                return Unit.INSTANCE;
            });
        }
        if (entity != null) {
            seat(player, entity);
        }
        return entity;
    }

    /** Puts the player on the mount entity, clearing its beam mode first. */
    static void seat(ServerPlayer player, PokemonEntity entity) {
        if (entity.getBeamMode() != 0) {
            entity.setBeamMode(0);
        }
        // On another vehicle — get off it first
        if (player.getVehicle() != null && player.getVehicle() != entity) {
            dismount(player);
        }
        if (player.getVehicle() != entity) {
            // Forced riding, done inside unguarded so any dismount the call triggers counts as
            // allowed.
            unguarded(() -> player.startRiding(entity, true));
        }
        // Riding state and passenger list disagree — clear the riding state
        if (!entity.hasPassenger(player) && player.getVehicle() == entity) {
            dismount(player);
        }
    }

    /** Puts the given players on the mount too, if they are in the same level. */
    static void seatPassengers(List<ServerPlayer> passengers, PokemonEntity entity) {
        for (ServerPlayer passenger : passengers) {
            // Players already on this mount, or in another level, are skipped.
            if (passenger.getVehicle() == entity || passenger.level() != entity.level()) {
                continue; // already mounted / not in this level
            }
            if (passenger.getVehicle() != null) {
                dismount(passenger);
            }
            unguarded(() -> passenger.startRiding(entity, true));
        }
    }

    /**
     * Dismounts as part of this mod's own bookkeeping, with {@link #allowDismount} set
     * while it happens.
     */
    static void dismount(ServerPlayer player) {
        unguarded(player::stopRiding);
    }

    private static void unguarded(Runnable action) {
        // Reset in finally so the flag never stays true if the action throws.
        allowDismount = true;
        try {
            action.run();
        } finally {
            allowDismount = false;
        }
    }

    /**
     * Puts a mount away: a {@linkplain #isTemporary temporary} mount's entity is discarded
     * outright; a real mount is recalled and its entity discarded.
     *
     * @param near someone near the mount — used to check by nearby copies
     */
    static void putAway(Pokemon pokemon, ServerPlayer near) {
        PokemonEntity entity = pokemon.getEntity();
        // A temporary mount has no owner to recall to, so its entity is only discarded.
        if (entity != null && isTemporary(pokemon)) {
            if (!entity.isRemoved()) {
                entity.discard();
            }
        } else if (entity != null) {
            // Recalled before discarding so the Pokémon goes back to its owner's storage first.
            pokemon.recall();
            if (!entity.isRemoved()) {
                entity.discard();
            }
        }
        // Always runs, even when the Pokémon has no entity, to clear copies around the given
        // player.
        removeCopies(near.serverLevel(), pokemon, near.position());
    }

    /**
     * Discards every entity of this Pokémon within {@link #COPY_SEARCH_RADIUS} of
     * {@code pos}, such that a Pokémon never occurs twice.
     */
    static void removeCopies(ServerLevel level, Pokemon pokemon, Vec3 pos) {
        UUID id = pokemon.getUuid();
        // A point box inflated by 128 searches a 256-block cube, not a sphere.
        level.getEntitiesOfClass(PokemonEntity.class,
            new AABB(pos, pos).inflate(COPY_SEARCH_RADIUS),
            entity -> entity.getPokemon().getUuid().equals(id)
        ).forEach(Entity::discard);
    }
}
