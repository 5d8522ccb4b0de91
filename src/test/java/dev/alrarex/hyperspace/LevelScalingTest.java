/*
 * Checks how a party's levels are raised for a Hyperspace trip and restored afterwards, capped
 * outside it, set for catches made there, and repaired on login or logout. inParty and outOfParty
 * add and remove real Pokemon in the player's Cobblemon party. xp gives the total experience a
 * level needs in a Pokemon's experience group, so levels and experience can be compared exactly.
 * Trips are entered through TripsTest's portal helpers, and each trip test ends by sending the
 * player home so no boost leaks into the next.
 */
package dev.alrarex.hyperspace;

import static dev.alrarex.hyperspace.TripsTest.PLAYER;
import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.api.events.pokemon.interaction.ExperienceCandyUseEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import host.Game;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

class LevelScalingTest {
    static Pokemon inParty(String species, int level) {
        Pokemon pokemon = PokemonSpecies.getByName(species).create(level);
        // Fails the test at once if the party refuses the Pokemon.
        assertTrue(Cobblemon.INSTANCE.getStorage().getParty(PLAYER).add(pokemon));
        return pokemon;
    }

    static void outOfParty(Pokemon... pokemon) {
        for (Pokemon p : pokemon) Cobblemon.INSTANCE.getStorage().getParty(PLAYER).remove(p);
    }

    static int xp(Pokemon pokemon, int level) {
        return pokemon.getExperienceGroup().getExperience(level);
    }

    @Test
    void thePartyIsBoostedForATripFrozenThereAndPutBackOnLeaving() {
        Pokemon mon = inParty("eevee", 5);
        try {
            int before = mon.getExperience();
            TripsTest.enter(TripsTest.portal(5600, 3000, 60));
            // The boosted level must lie within DonutBoosts' bounds for 2, while baseLevel still
            // remembers the real level 5.
            assertTrue(mon.getLevel() >= DonutBoosts.minLevel(2) && mon.getLevel() <= DonutBoosts.maxLevel(2));
            assertTrue(LevelScaling.boosted(mon));
            assertEquals(5, LevelScaling.baseLevel(mon));
            int boosted = mon.getLevel();
            // During the trip the level is frozen: a large experience gain leaves it unchanged,
            // and candies are refused.
            mon.addExperience(100000);
            assertEquals(boosted, mon.getLevel());
            ExperienceCandyUseEvent.Pre candy = new ExperienceCandyUseEvent.Pre(PLAYER, mon, 1000);
            CobblemonEvents.EXPERIENCE_CANDY_USE_PRE.post(candy);
            assertTrue(candy.isCanceled());
            // Leaving by /stuck restores level 5 and the exact experience from before, so nothing
            // earned on the trip is kept.
            Game.type("/stuck");
            assertEquals(5, mon.getLevel());
            assertEquals(before, mon.getExperience());
            assertFalse(LevelScaling.boosted(mon));
        } finally {
            TripsTest.home();
            outOfParty(mon);
        }
    }

    @Test
    void outsideHyperspaceLevelsStopAtTheCap() {
        // Cobblemon's own config must allow at least the mod's cap, so the stop seen below comes
        // from the mod.
        assertTrue(Cobblemon.INSTANCE.getConfig().getMaxPokemonLevel() >= LevelScaling.maxLevel);
        PLAYER.teleportTo(Game.GAME.server.overworld(), 0.5, 64, 0.5, Set.of(), 0f, 0f);
        Pokemon low = inParty("eevee", 98);
        Pokemon high = inParty("eevee", 120);
        try {
            // Experience far beyond any level stops a level 98 at 100, with experience set to
            // exactly what level 100 needs.
            low.addExperience(100000000);
            assertEquals(100, low.getLevel());
            assertEquals(xp(low, 100), low.getExperience());
            // A Pokemon already above the cap, at 120, gains no experience and is not raised even
            // when given level 125's experience.
            int experience = high.getExperience();
            high.addExperience(500);
            assertEquals(experience, high.getExperience());
            high.setExperienceAndUpdateLevel(xp(high, 125));
            assertEquals(120, high.getLevel());
        } finally {
            outOfParty(low, high);
        }
    }

    @Test
    void catchesInHyperspaceTakeTheTripsCaughtLevelAndLoseTheGuard() {
        try {
            TripsTest.enter(TripsTest.portal(5800, 3000, 60));
            Pokemon caught = PokemonSpecies.getByName("eevee").create(130);
            Pokemon legend = PokemonSpecies.getByName("zapdos").create(130);
            legend.setAbility(new Ability(Spawns.GUARD, true));
            // Both captures go in one post call, each handled as its own event.
            CobblemonEvents.POKEMON_CAPTURED.post(new PokemonCapturedEvent(caught, PLAYER, null),
                    new PokemonCapturedEvent(legend, PLAYER, null));
            // A normal catch takes a level within the caught bounds for 2, with experience
            // matching that level exactly; a legendary with the guard ability drops to
            // legendaryCaughtMin and loses the ability.
            assertTrue(caught.getLevel() >= DonutBoosts.minCaughtLevel(2) && caught.getLevel() <= DonutBoosts.maxCaughtLevel(2));
            assertEquals(xp(caught, caught.getLevel()), caught.getExperience());
            assertEquals(LevelScaling.legendaryCaughtMin, legend.getLevel());
            assertNotEquals(Spawns.GUARD, legend.getAbility().getName());
            // Outside Hyperspace the level is left alone.
            TripsTest.home();
            Pokemon outside = PokemonSpecies.getByName("eevee").create(42);
            CobblemonEvents.POKEMON_CAPTURED.post(new PokemonCapturedEvent(outside, PLAYER, null));
            assertEquals(42, outside.getLevel());
        } finally {
            TripsTest.home();
        }
    }

    @Test
    void loggingInConvertsOldSavedLevelsAndLoggingInOrOutTakesOffBoosts() {
        // Standing in the Overworld makes login and logout treat the player as outside Hyperspace.
        PLAYER.teleportTo(Game.GAME.server.overworld(), 0.5, 64, 0.5, Set.of(), 0f, 0f);
        Pokemon old = inParty("eevee", 150);
        Pokemon boosted = inParty("eevee", 130);
        try {
            CompoundTag levels = new CompoundTag();
            // An old-format record: the flag plus the experience of level 30 it was saved with.
            levels.putBoolean("in_hyperspace", true);
            levels.putInt("normal_xp", xp(old, 30));
            old.getPersistentData().put("hyperspace_levels", levels);
            CompoundTag boost = new CompoundTag();
            // A current boost record keeps the pre-trip experience and level, here 12.
            boost.putInt("xp", xp(boosted, 12));
            boost.putInt("level", 12);
            boosted.getPersistentData().put("hyperspace_boost", boost);
            // Login restores level 30 from the old record and removes it, and takes the boost off,
            // back to 12.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(PLAYER));
            assertEquals(30, old.getLevel());
            assertFalse(old.getPersistentData().contains("hyperspace_levels"));
            assertEquals(12, boosted.getLevel());
            assertFalse(LevelScaling.boosted(boosted));
            // Logging out outside Hyperspace does the same.
            boosted.getPersistentData().put("hyperspace_boost", boost);
            boosted.setLevel(130);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(PLAYER));
            assertEquals(12, boosted.getLevel());
        } finally {
            outOfParty(old, boosted);
        }
    }
}
