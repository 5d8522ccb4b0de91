/*
 * Checks that WorldData survives a save and load unchanged. A trip, a zone, a task board and a
 * distortion are filled in, saved to a CompoundTag, read back through the private static load
 * method, and saved again. Comparing the two tags covers every saved field at once. The spot
 * checks after it confirm that values reach the loaded objects, not only the tag.
 */
package dev.alrarex.hyperspace;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class WorldDataTest {
    @Test
    void whatIsSavedLoadsBackTheSame() throws Exception {
        WorldData data = new WorldData();
        WorldData.Trip trip = new WorldData.Trip();
        trip.dim = Level.NETHER;
        trip.x = 1.5; trip.y = 70; trip.z = -3.25; trip.yaw = 90; trip.pitch = 10;
        trip.ticksLeft = 1234; trip.rarity = 2; trip.shiny = 3; trip.stars = 4;
        trip.types = List.of("fire", "ice");
        trip.megaPending = true; trip.megaSpecies = "charizard_x";
        trip.legendaryPending = true; trip.legendarySpecies = "zapdos"; trip.legendaryDone = true;
        trip.legendaryChance = 0.25f; trip.alphaChance = 0.5f; trip.legendaryShiny = 1; trip.legendaryAlpha = 0.75f;
        trip.powers = DonutPowers.load(new int[] {1, 2, 0, 3});
        trip.poolSeed = 42; trip.island = 1007; trip.splice = true; trip.hoopa = true;
        UUID player = UUID.randomUUID();
        data.trips.put(player, trip);
        Zones.Zone zone = new Zones.Zone();
        zone.ax = 2100.5; zone.cy = 80; zone.made = 99; zone.types = List.of("water");
        data.zones.put(7, zone);
        CompoundTag board = new CompoundTag();
        board.putIntArray("kinds", new int[] {0, 1, 2});
        data.tasks.put(1007, board);
        data.distortions.add(MapDistortionsTest.distortion(500, 5, 777));
        // The registry provider is null for both save and load, so none of the fields set here may
        // need it.
        CompoundTag saved = data.save(new CompoundTag(), null);

        // load is not public, so it is reached by reflection; it is static, hence the null
        // receiver passed to invoke.
        Method load = WorldData.class.getDeclaredMethod("load", CompoundTag.class, HolderLookup.Provider.class);
        load.setAccessible(true);
        WorldData loaded = (WorldData) load.invoke(null, saved, null);
        // Saving the loaded copy must give an equal tag, so any field that is written but not read
        // back, or is read into the wrong field, fails here.
        assertEquals(saved, loaded.save(new CompoundTag(), null));
        WorldData.Trip back = loaded.trips.get(player);
        assertEquals(Level.NETHER, back.dim);
        assertEquals(List.of("fire", "ice"), back.types);
        assertEquals(1f, back.legendaryShiny);
        assertTrue(back.hoopa && back.splice && back.megaPending && back.legendaryDone);
        assertEquals(1007, back.island);
        assertEquals(2100.5, loaded.zones.get(7).ax);
        // The distortion built with 5 stars comes back first, being the only one added.
        assertEquals(5, loaded.distortions.getFirst().stars);
    }
}
