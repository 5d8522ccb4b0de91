package dev.alrarex.wormholes.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Edits to an entity whose spawn packet may not have arrived yet. Edits are queued by entity id
 * and handed to the entity once it is added to the level, or dropped once they are too old.
 */
public final class LateSpawns {

    /** How long an edit keeps standing for an entity that has yet to arrive. */
    private static final long KEEP_MILLIS = 5_000L;

    private LateSpawns() {
    }

    /** A waiting edit, and whether the entity it was keyed to has since been removed. */
    private static final class Pending {
        /**
         * Set when the entry is first made. Later edits for the same id don't extend its five
         * seconds.
         */
        final long at = Util.getMillis();
        final List<Consumer<Entity>> apply = new ArrayList<>();
        boolean removed;
    }

    /** Entity id to what is waiting for it. */
    private static final Map<Integer, Pending> PENDING = new HashMap<>();

    /** Queue this edit for when the entity is present. */
    public static void later(int id, Consumer<Entity> apply) {
        pending(id).apply.add(apply);
    }

    /** Remember that the entity was said to be gone, because it may not be here yet either. */
    public static void removed(int id) {
        // Creates an entry if none exists, so a removal can arrive before both the spawn and any
        // edits.
        pending(id).removed = true;
    }

    /** An entity has entered: hand it whatever was waiting, or discard it if it was removed. */
    public static void added(ClientLevel level, Entity entity) {
        // Taken out either way, so an entity gets at most one hand-off.
        Pending pending = PENDING.remove(entity.getId());
        // More than 5,000 ms after the entry was made, everything waiting is dropped unapplied.
        if (pending == null || Util.getMillis() - pending.at > KEEP_MILLIS) return;

        boolean player = entity instanceof Player;
        // A removed player still receives its edits.
        if (pending.removed && !player) {
            // Removed before it arrived; players are never discarded here.
            level.removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        } else {
            pending.apply.forEach(apply -> apply.accept(entity));
        }
    }

    private static Pending pending(int id) {
        long now = Util.getMillis();
        // Drop entries whose entity never arrived in time.
        PENDING.values().removeIf(p -> now - p.at > KEEP_MILLIS);
        return PENDING.computeIfAbsent(id, i -> new Pending());
    }
}
