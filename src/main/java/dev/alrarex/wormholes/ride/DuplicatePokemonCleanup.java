package dev.alrarex.wormholes.ride;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import dev.alrarex.wormholes.Wormholes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Some ticks after a player-owned Pokémon entity loads, discards it if the
 * online owner's party holds that Pokémon with a different entity. Removed
 * and ridden entities are left alone.
 */
public final class DuplicatePokemonCleanup {
    private DuplicatePokemonCleanup() {}

    /** Ticks between an entity loading and its check. */
    private static final int CHECK_AFTER_TICKS = 40;

    /**
     * at is the value of ticks on or after which the entity is checked.
     */
    private record Check(PokemonEntity entity, int at) {}

    private static final List<Check> PENDING = new ArrayList<>();
    /**
     * Counts server ticks since registration and is used only to schedule checks.
     */
    private static int ticks;

    public static void register() {
        Wormholes.onEntityLoad((entity, level) -> {
            if (!(entity instanceof PokemonEntity pe)) return;
            if (!pe.getPokemon().isPlayerOwned()) return;
            // The check runs CHECK_AFTER_TICKS later, about two seconds at 20 ticks a second.
            PENDING.add(new Check(pe, ticks + CHECK_AFTER_TICKS));
        });

        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post tick) -> {
            ticks++;
            if (PENDING.isEmpty()) return;
            List<Check> due = new ArrayList<>();
            // Due checks are collected first and run only after removeIf has finished with
            // PENDING.
            PENDING.removeIf(c -> {
                if (c.at() > ticks) return false;
                due.add(c);
                return true;
            });
            for (Check c : due) check(tick.getServer(), c.entity());
        });
    }

    private static void check(MinecraftServer server, PokemonEntity entity) {
        // Removed entities and entities carrying a rider are never discarded.
        if (entity.isRemoved() || entity.isVehicle()) return;
        UUID ownerUuid = entity.getPokemon().getOwnerUUID();
        ServerPlayer owner = ownerUuid == null ? null : server.getPlayerList().getPlayer(ownerUuid);
        // With the owner offline the check is dropped, not retried.
        if (owner == null) return;
        UUID id = entity.getPokemon().getUuid();
        for (Pokemon party : Cobblemon.INSTANCE.getStorage().getParty(owner)) {
            if (party == null || !party.getUuid().equals(id)) continue;
            // The party's own entity wins; any other entity of this Pokémon is a duplicate.
            if (party.getEntity() != entity) entity.discard();
            // The first party slot holding this Pokémon decides. Later slots are not looked at.
            return;
        }
    }
}
