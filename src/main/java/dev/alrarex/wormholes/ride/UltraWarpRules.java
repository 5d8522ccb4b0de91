package dev.alrarex.wormholes.ride;

import dev.alrarex.wormholes.Wormholes;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The small facts the Ultra Space keeps asking about, gathered in one place so the warp code doesn't carry
 * magic resource locations.
 */
public final class UltraWarpRules {

    /** The hyperspace dimension. */
    private static final ResourceLocation HYPERSPACE = ResourceLocation.fromNamespaceAndPath("hyperspace_wormholes", "hyperspace");

    /**
     * Every entity currently held in place, compared by identity.
     */
    private static final Set<Entity> HELD =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    /**
     * Mirrors !HELD.isEmpty() and is written only under the HELD lock. This lets isPinned skip the
     * lock while nothing is held.
     */
    private static volatile boolean any;

    private UltraWarpRules() {}

    /** Is this entity in the warp dimension itself. */
    public static boolean inWarp(Entity entity) {
        // ResourceKeys are interned, so == compares dimensions here.
        return entity.level().dimension() == Wormholes.ULTRA_WARP;
    }

    /** Is this entity in the hyperspace dimension. */
    public static boolean inHyperspace(Entity entity) {
        return entity.level().dimension().location().equals(HYPERSPACE);
    }

    /** Tells the player the wormhole failed. */
    public static void tellFailed(ServerPlayer player, Component name) {
        player.sendSystemMessage(Component.translatable("hyperspace_wormholes.msg.wormhole_failed", name)
                .withStyle(ChatFormatting.RED));
    }

    /** Is this level the Ultra Deep Sea. */
    public static boolean isUnderwater(Level level) {
        return level.dimension() == Wormholes.ULTRA_DEEP_SEA;
    }

    public static boolean isUnderwater(Entity entity) {
        return isUnderwater(entity.level());
    }

    // ----- holding ----------------------------------------------------------------------------------------

    /** Holds this entity in place until released. Idempotent. */
    public static void hold(Entity entity) {
        // The set and the flag change under one lock, so the flag never says empty while an entity
        // is held.
        synchronized (HELD) {
            HELD.add(entity);
            any = true;
        }
    }

    public static void release(Entity entity) {
        synchronized (HELD) {
            HELD.remove(entity);
            // Releasing an entity that isn't held changes nothing.
            any = !HELD.isEmpty();
        }
    }

    /**
     * Is this entity pinned - by being in the warp dimension, or by being held.
     */
    public static boolean isPinned(Entity entity) {
        // The flag is read first. contains then takes the synchronized set's own lock.
        return inWarp(entity) || (any && HELD.contains(entity));
    }

    /** Only players take the view lock. */
    public static boolean isViewLocked(Entity entity) {
        return entity instanceof Player && isPinned(entity);
    }

    /**
     * Should this entity stay mounted. Same as {@link #isPinned}.
     */
    public static boolean keepsMounted(Entity entity) {
        return isPinned(entity);
    }
}
