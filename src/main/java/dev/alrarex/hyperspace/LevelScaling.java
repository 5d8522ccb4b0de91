package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.net.messages.client.storage.party.SetPartyReferencePacket;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.Random;
import java.util.function.Consumer;

import kotlin.Unit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/**
 * Handles Pokemon levels: EXP and levels are frozen in Hyperspace and capped at normalCap outside
 * it, caught levels are set, and donut boosts are undone on leaving.
 */
public class LevelScaling {

    /** Cobblemon's max level is raised to at least this. */
    public static int maxLevel = 200;
    /** Outside Hyperspace, EXP and level-ups stop at this level. */
    public static int normalCap = 100;
    /** Legendaries caught in Hyperspace are always at least this level. */
    public static int legendaryCaughtMin = 80;
    /**
     * Key in a Pokemon's persistent data holding its pre-boost "xp" and "level". Its presence
     * alone marks the Pokemon as boosted.
     */
    private static final String BOOST = "hyperspace_boost";

    private static final Random random = new Random();

    public static void register() {
        // Raise Cobblemon's max level when the server starts.
        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent event) -> {
            // Only raises; a higher configured max is left alone.
            if (Cobblemon.INSTANCE.getConfig().getMaxPokemonLevel() < maxLevel) {
                Cobblemon.INSTANCE.getConfig().setMaxPokemonLevel(maxLevel);
            }
        });
        CobblemonEvents.EXPERIENCE_GAINED_EVENT_PRE.subscribe(Priority.LOWEST, event -> {
            Pokemon mon = event.getPokemon();
            if (ownerInHyperspace(mon)) {
                // No EXP while the owner is in Hyperspace.
                event.cancel();
                return Unit.INSTANCE;
            }
            // Total experience at normalCap. The gain is trimmed to reach it, not pass it: 50
            // short with 300 offered gives 50.
            int maxXp = mon.getExperienceGroup().getExperience(normalCap);
            if (mon.getLevel() >= normalCap || mon.getExperience() >= maxXp) {
                event.cancel();
                return Unit.INSTANCE;
            }
            event.setExperience(Math.min(event.getExperience(), maxXp - mon.getExperience()));
            return Unit.INSTANCE;
        });
        // No EXP candy in Hyperspace.
        CobblemonEvents.EXPERIENCE_CANDY_USE_PRE.subscribe(Priority.LOWEST, event -> {
            if (Hyperspace.inHyperspace(event.getPlayer())) event.cancel();
            return Unit.INSTANCE;
        });
        CobblemonEvents.LEVEL_UP_EVENT.subscribe(Priority.LOWEST, event -> {
            if (ownerInHyperspace(event.getPokemon())) {
                event.setNewLevel(event.getOldLevel());
            } else if (event.getNewLevel() > normalCap) {
                // A level-up is capped at normalCap but never drops below the old level. 99 to 102
                // becomes 100; 120 to 121 stays 120.
                event.setNewLevel(Math.max(event.getOldLevel(), normalCap));
            }
            return Unit.INSTANCE;
        });
        CobblemonEvents.POKEMON_CAPTURED.subscribe(Priority.NORMAL, event -> {
            ServerPlayer p = event.getPlayer();
            Pokemon pokemon = event.getPokemon();
            if (Hyperspace.inHyperspace(p)) caughtInHyperspace(p, pokemon);
            // Checked after caughtInHyperspace, which may have reset the level.
            if (Hyperspace.inHyperspace(p) && pokemon.getShiny()) HyperspaceAdvancements.shiny(p);
            HyperspaceLegendaries.captured(p, pokemon);
            // A caught Pokemon does not keep the hyperspaceguard ability; it rolls a normal one.
            if (pokemon.getAbility().getName().equals("hyperspaceguard")) pokemon.updateAbility(pokemon.rollAbility());
            return Unit.INSTANCE;
        });
        // On login, convert old saved levels and take boosts off if the player is not in Hyperspace.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            ServerPlayer p = (ServerPlayer) event.getEntity();
            // Old data is converted before boosts are undone.
            forAll(p, LevelScaling::restoreOld);
            if (!Hyperspace.inHyperspace(p)) unboostAll(p);
        });

        // Leaving Hyperspace takes the donut boosts back off.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
            if (!event.getFrom().equals(Hyperspace.HYPERSPACE)) return;
            unboostAll((ServerPlayer) event.getEntity());
        });
        // Take any boost off a player who is not in Hyperspace.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            ServerPlayer p = (ServerPlayer) event.getEntity();
            if (!Hyperspace.inHyperspace(p)) unboostAll(p);
        });
    }

    private static boolean ownerInHyperspace(Pokemon mon) {
        // A Pokemon with no owner player on the server counts as outside Hyperspace.
        ServerPlayer owner = mon.getOwnerPlayer();
        return owner != null && Hyperspace.inHyperspace(owner);
    }

    private static void caughtInHyperspace(ServerPlayer p, Pokemon mon) {
        // A catch during the Hoopa event keeps its own level.
        if (HoopaEvent.on(p)) return;
        int stars = Spawns.stars(WorldData.get(p.server).trips.get(p.getUUID()));
        int min = DonutBoosts.minCaughtLevel(stars);
        // The bound is inclusive: min 30 and max 40 give 30 to 40.
        int level = min + random.nextInt(DonutBoosts.maxCaughtLevel(stars) - min + 1);
        if (Spawns.isLegend(mon.getSpecies())) level = Math.max(level, legendaryCaughtMin);
        // legendaryCaughtMin is applied before the clamp, so the result never exceeds normalCap.
        setLevel(mon, Mth.clamp(level, 1, normalCap));
    }

    /** Boost the player's party up to random levels for a donut. Never weakens, reversible on leaving. */
    public static void boost(ServerPlayer p, int stars) {
        // Star ratings below 1 are treated as 1.
        stars = Math.max(1, stars);
        int min = DonutBoosts.minLevel(stars);
        int max = DonutBoosts.maxLevel(stars);
        boolean changed = false;
        for (Pokemon mon : Cobblemon.INSTANCE.getStorage().getParty(p)) {
            // An already boosted Pokemon is skipped, so the saved values always predate any boost.
            if (mon.getPersistentData().contains(BOOST)) continue;
            int level = min + random.nextInt(max - min + 1);
            // A roll at or below the current level leaves the Pokemon unmarked.
            if (level <= mon.getLevel()) continue;
            CompoundTag boost = new CompoundTag();
            // Keep the old XP and level so the boost can be undone.
            boost.putInt("xp", mon.getExperience());
            boost.putInt("level", mon.getLevel());
            mon.getPersistentData().put(BOOST, boost);
            setLevel(mon, level);
            changed = true;
        }
        if (changed) resend(p);
    }

    /** Whether this Pokemon has been advanced by a donut and not yet left Hyperspace. */
    public static boolean boosted(Pokemon mon) {
        return mon.getPersistentData().contains(BOOST);
    }

    /** A Pokemon's own level, as opposed to the one a donut has given it. */
    public static int baseLevel(Pokemon mon) {
        if (!boosted(mon)) return mon.getLevel();
        int level = mon.getPersistentData().getCompound(BOOST).getInt("level");
        // getInt gives 0 for a missing key, and then the current level is used.
        return level > 0 ? level : mon.getLevel();
    }

    /** Every Pokemon the player has, party and PC alike. */
    private static void forAll(ServerPlayer p, Consumer<Pokemon> fix) {
        // Errors are logged rather than thrown into the login event.
        try {
            for (Pokemon mon : Cobblemon.INSTANCE.getStorage().getParty(p)) fix.accept(mon);
            for (Pokemon mon : Cobblemon.INSTANCE.getStorage().getPC(p)) fix.accept(mon);
        } catch (Exception e) {
            Hyperspace.LOGGER.error("Couldn't put levels back for {}", p.getName().getString(), e);
        }
    }

    private static void unboostAll(ServerPlayer p) {
        // Uses a one-slot array because the lambda can't assign a local.
        boolean[] changed = {false};
        forAll(p, mon -> changed[0] |= unboost(mon));
        if (changed[0]) resend(p);
    }

    /** Sends the party to the client again so it sees the changed levels. */
    private static void resend(ServerPlayer p) {
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(p);
        party.sendTo(p);
        new SetPartyReferencePacket(party.getUuid()).sendToPlayer(p);
    }

    private static boolean unboost(Pokemon mon) {
        if (!mon.getPersistentData().contains(BOOST)) return false;
        // Only the XP is restored; the level follows from it. The saved "level" is read only by
        // baseLevel.
        int xp = mon.getPersistentData().getCompound(BOOST).getInt("xp");
        mon.getPersistentData().remove(BOOST);
        // Back to the XP it had before the boost.
        mon.setExperienceAndUpdateLevel(xp);
        mon.onChange(null);
        return true;
    }

    /** Sets an exact level together with the matching experience; onChange updates the Pokemon. */
    private static void setLevel(Pokemon mon, int level) {
        mon.setLevel(level);
        // XP is set to the exact threshold of the level, so progress within the level is lost.
        mon.setExperienceAndUpdateLevel(mon.getExperienceGroup().getExperience(level));
        mon.onChange(null);
    }

    /** Converts the older hyperspace_levels data and removes it. */
    private static void restoreOld(Pokemon mon) {
        if (!mon.getPersistentData().contains("hyperspace_levels")) return;
        CompoundTag tag = mon.getPersistentData().getCompound("hyperspace_levels");
        mon.getPersistentData().remove("hyperspace_levels");
        // If the old data wasn't mid-Hyperspace, only the tag is dropped, and onChange makes that
        // stick.
        if (tag.getBoolean("in_hyperspace") && tag.contains("normal_xp")) {
            // take the normal XP and pin the level to the normal cap (in case they earned levels in Hyperspace)
            setLevel(mon, Mth.clamp(mon.getExperienceGroup().getLevel(tag.getInt("normal_xp")), 1, normalCap));
        } else {
            mon.onChange(null);
        }
    }
}
